/*
 * Room migration from schema version 2 to 3 that adds eighteen nullable text columns to the
 * offline_videos table, holding extra thumbnail URLs for the 16:9 and 12:5 background and logo
 * images and several extra-large sizes.
 */
package tv.vhx.api.client.local.migrations.offline

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object OfflineContentDbMigration_2_to_3 : Migration(2, 3) {

    override fun migrate(database: SupportSQLiteDatabase) {

        val tables = listOf("offline_videos")

        val columns = listOf(
            "thumbnails_16_9_background_small", "thumbnails_16_9_background_medium", "thumbnails_16_9_background_large", "thumbnails_16_9_background_extraLarge", "thumbnails_16_9_background_source", "thumbnails_16_9_background_blurred",
            "thumbnails_12_5_logo_small", "thumbnails_12_5_logo_medium", "thumbnails_12_5_logo_large", "thumbnails_12_5_logo_extraLarge", "thumbnails_12_5_logo_source", "thumbnails_12_5_logo_blurred",
            "thumbnails_16_9_extraLarge", "thumbnails_1_1_extraLarge", "thumbnails_2_3_extraLarge", "thumbnails_16_6_extraLarge", "thumbnails_16_14_extraLarge", "thumbnails_2_3_featured_extraLarge"
        )

        for (table in tables) {
            for (column in columns) {
                // SQLite's ALTER TABLE adds only one column per statement, so each table and
                // column pair runs its own statement. Existing rows get NULL in the new columns
                // because no default is given. A column that already exists makes the statement
                // throw, which fails the migration.
                database.execSQL("ALTER TABLE $table ADD COLUMN $column TEXT")
            }
        }
    }
}
