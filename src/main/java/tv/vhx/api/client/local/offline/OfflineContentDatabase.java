/*
 * Room database in the file offline_content.db holding the OfflineVideo rows at schema version 3,
 * with the DAO that reaches them.
 */
package tv.vhx.api.client.local.offline;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import tv.vhx.api.client.local.migrations.offline.OfflineContentDbMigration_2_to_3;
import tv.vhx.api.models.video.OfflineVideo;

/**
 * The videos downloaded for offline viewing. Version 3 added the thumbnail columns.
 */
@Database(entities = {OfflineVideo.class}, version = 3, exportSchema = false)
public abstract class OfflineContentDatabase extends RoomDatabase {

  public static final String NAME = "offline_content.db";

  public abstract OfflineVideoDao offlineVideoDao();

  @NonNull
  public static OfflineContentDatabase create(@NonNull Context context) {
    // Only the step from version 2 to 3 is registered, so a version-2 file on the device is
    // upgraded in place and keeps its downloaded rows.
    return Room.databaseBuilder(context, OfflineContentDatabase.class, NAME)
        .addMigrations(OfflineContentDbMigration_2_to_3.INSTANCE)
        .build();
  }
}
