/*
 * Room database in the file site.db holding the local_resume_info and cached_items tables, with a
 * DAO for each.
 */
package tv.vhx.api.client.local;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The site's data kept on the device.
 */
@Database(entities = {LocalResumeInfoEntry.class, CachedItem.class}, version = 1, exportSchema = false)
public abstract class SiteDatabase extends RoomDatabase {

  static final String NAME = "site.db";

  public abstract LocalResumeInfoDao localResumeInfoDao();

  public abstract CachedItemDao cachedItemDao();

  @NonNull
  public static SiteDatabase create(@NonNull Context context) {
    // Each call builds a new database object over the same file, so it is meant to be called once,
    // from VimeoOTTLocalStorage.open.
    return Room.databaseBuilder(context, SiteDatabase.class, NAME).build();
  }
}
