package tv.vhx.api.client.local;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The video to resume in a collection when the server has none; one row per collection.
 */
@Entity(tableName = "local_resume_info")
public class LocalResumeInfoEntry {

  @PrimaryKey
  public final long collectionId;

  public final long videoId;

  /** Milliseconds since the epoch. */
  public final long updatedAt;

  public LocalResumeInfoEntry(long collectionId, long videoId, long updatedAt) {
    this.collectionId = collectionId;
    this.videoId = videoId;
    this.updatedAt = updatedAt;
  }
}
