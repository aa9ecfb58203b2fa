package tv.vhx.api.client.local.offline;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import tv.vhx.api.models.video.OfflineVideo;

/**
 * The rows of the videos downloaded for offline viewing.
 */
@Dao
public interface OfflineVideoDao {

  @Query("SELECT COUNT(*) FROM offline_videos")
  int count();

  /** In the order they were downloaded. */
  @Query("SELECT * FROM offline_videos ORDER BY rowid")
  List<OfflineVideo> getAll();

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void save(OfflineVideo video);

  @Query("DELETE FROM offline_videos WHERE id = :id")
  void delete(long id);
}
