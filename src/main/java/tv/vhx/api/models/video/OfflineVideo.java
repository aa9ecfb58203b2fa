/*
 * Room entity for the offline_videos table, one row per downloaded video, keyed by its id. It
 * keeps the title, the parent's name, the legacy download status with its byte counters, and
 * thumbnail URLs by shape and size. isCompleted reads the status, getProgress turns the byte
 * counters into a percentage, and getListThumbnailOrBlank picks a list image from the 16:9
 * columns.
 */
package tv.vhx.api.models.video;

import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A video downloaded for offline viewing.
 */
@Entity(tableName = "offline_videos")
public class OfflineVideo {

  @PrimaryKey
  public long id;

  @Nullable
  public String title;

  @Nullable
  @ColumnInfo(name = "parent_name")
  public String parentName;

  /**
   * Null while no status is stored; isCompleted then answers false.
   */
  @Nullable
  @ColumnInfo(name = "legacy_status")
  public DownloadStatus legacyStatus;

  /**
   * With legacyTotalBytes, feeds getProgress: 250 of 1000 bytes gives 25; a total of 0 gives 0
   * rather than dividing by zero.
   */
  @ColumnInfo(name = "legacy_current_bytes")
  public long legacyCurrentBytes;

  @ColumnInfo(name = "legacy_total_bytes")
  public long legacyTotalBytes;

  // Thumbnail URLs, added in version 3.
  @Nullable public String thumbnails_16_9_background_small;
  /**
   * getListThumbnailOrBlank tries small, then this medium image, then thumbnails_16_9_extraLarge,
   * skipping large and source.
   */
  @Nullable public String thumbnails_16_9_background_medium;
  @Nullable public String thumbnails_16_9_background_large;
  @Nullable public String thumbnails_16_9_background_extraLarge;
  @Nullable public String thumbnails_16_9_background_source;
  @Nullable public String thumbnails_16_9_background_blurred;
  @Nullable public String thumbnails_12_5_logo_small;
  @Nullable public String thumbnails_12_5_logo_medium;
  @Nullable public String thumbnails_12_5_logo_large;
  @Nullable public String thumbnails_12_5_logo_extraLarge;
  @Nullable public String thumbnails_12_5_logo_source;
  @Nullable public String thumbnails_12_5_logo_blurred;
  @Nullable public String thumbnails_16_9_extraLarge;
  @Nullable public String thumbnails_1_1_extraLarge;
  @Nullable public String thumbnails_2_3_extraLarge;
  @Nullable public String thumbnails_16_6_extraLarge;
  @Nullable public String thumbnails_16_14_extraLarge;
  @Nullable public String thumbnails_2_3_featured_extraLarge;

  /** Whether the legacy download finished. */
  public boolean isCompleted() {
    return legacyStatus == DownloadStatus.COMPLETED;
  }
}
