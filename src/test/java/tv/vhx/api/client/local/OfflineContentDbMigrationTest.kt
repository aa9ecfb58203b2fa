/*
 * Checks the offline-content database migration from version 2 to version 3. Raw SQLite creates a
 * version-2 offline_videos table with one row at the file that OfflineContentDatabase opens.
 * Opening it through OfflineContentDatabase.create then runs the upgrade. The test checks that the
 * row survives, that the new thumbnail columns are null for it, and that exactly 18 thumbnails_
 * columns exist.
 */
package tv.vhx.api.client.local

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.vhx.api.client.local.offline.OfflineContentDatabase

@RunWith(RobolectricTestRunner::class)
class OfflineContentDbMigrationTest {

    @Test
    fun aVersionTwoDatabaseGainsTheThumbnailColumnsAndKeepsItsVideos() {
        val context = RuntimeEnvironment.getApplication()
        // The parent directory may not exist in a fresh test run, so it is created first; the path
        // uses OfflineContentDatabase.NAME so the later open finds this file.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(OfflineContentDatabase.NAME).apply { parentFile!!.mkdirs() }, null).use { v2 ->
            v2.execSQL(
                "CREATE TABLE offline_videos (id INTEGER NOT NULL, title TEXT, parent_name TEXT, legacy_status TEXT, " +
                    "legacy_current_bytes INTEGER NOT NULL, legacy_total_bytes INTEGER NOT NULL, PRIMARY KEY(id))"
            )
            v2.execSQL("INSERT INTO offline_videos VALUES (111, 'Leaving Home', 'The Long Road', 'COMPLETED', 10, 10)")
            // Setting the version to 2 is what makes the later open run the 2-to-3 upgrade rather
            // than treat the file as new.
            v2.version = 2
        }

        // Reading readableDatabase opens the file and triggers the migration.
        val db = OfflineContentDatabase.create(context).openHelper.readableDatabase
        assertEquals(3, db.version)
        db.query("SELECT title, thumbnails_16_9_background_small, thumbnails_2_3_featured_extraLarge FROM offline_videos").use {
            it.moveToFirst()
            assertEquals("Leaving Home", it.getString(0))
            assertEquals(true, it.isNull(1) && it.isNull(2))
        }
        val columns = db.query("PRAGMA table_info(offline_videos)").use { c -> generateSequence { if (c.moveToNext()) c.getString(1) else null }.toList() }
        assertEquals(18, columns.count { it.startsWith("thumbnails_") })
    }
}
