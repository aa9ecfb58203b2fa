package tv.vhx.api.models.video;

/**
 * A download's state as the offline database keeps it.
 */
public enum DownloadStatus {
  QUEUED,
  DOWNLOADING,
  PAUSED,
  STOPPED,
  FAILED,
  COMPLETED
}
