/*
 * Caches events on the device in one SQLite table keyed by event id, each row tagged with the
 * caller's type and holding its payload as JSON text. insert and delete each run their whole batch
 * in one write transaction, and get reads one type's rows back ordered by rowid.
 */
package com.valrebex.bigpicturesdk.db.dao

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.valrebex.bigpicturesdk.db.LocalEnvelopeConverter
import com.valrebex.bigpicturesdk.db.entity.EventEntry
import com.valrebex.bigpicturesdk.interactions.services.EventConvertible

/**
 * The device's cache of unsent events: one SQLite row per [EventEntry], its payload as JSON text.
 */
class EventDao(context: Context) {

    /**
     * The application context keeps the helper from holding an Activity, and the file is opened on
     * the first readableDatabase or writableDatabase call.
     */
    private val database = Database(context.applicationContext)

    /**
     * Stores [entries]; an entry whose id is stored already replaces that row.
     */
    fun insert(entries: List<EventEntry>) = transaction { db ->
        entries.forEach { entry ->
            val values = ContentValues().apply {
                put(ID, entry.id)
                put(TYPE, entry.type)
                put(NAME, entry.name)
                put(PAYLOAD, LocalEnvelopeConverter.toText(entry.payload))
            }
            // REPLACE deletes the row with the same id and inserts a new one with a new rowid. A
            // re-inserted entry therefore moves to the end of get's order and takes the new type.
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * Removes the rows of [events] cached under [type]; events that are not cache rows have none.
     */
    fun delete(events: List<EventConvertible>, type: String) = transaction { db ->
        events.filterIsInstance<EventEntry>().forEach { entry ->
            db.delete(TABLE, "$ID = ? AND $TYPE = ?", arrayOf(entry.id, type))
        }
    }

    /**
     * The rows cached under [type], in the order they were stored.
     */
    fun get(type: String): List<EventEntry> =
        database.readableDatabase.query(TABLE, arrayOf(ID, NAME, PAYLOAD), "$TYPE = ?", arrayOf(type), null, null, "rowid")
            .use { cursor ->
                generateSequence { cursor.takeIf { it.moveToNext() } }.map {
                    // Columns are read by their position in the projection (0 id, 1 name, 2
                    // payload), and the type comes from the query argument the row matched.
                    EventEntry(it.getString(0), type, it.getString(1), LocalEnvelopeConverter.fromText(it.getString(2)))
                }.toList()
            }

    /**
     * An exception from block skips setTransactionSuccessful, so endTransaction rolls back every
     * row the block wrote and the exception still propagates.
     */
    private fun transaction(block: (SQLiteDatabase) -> Unit) {
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            block(db)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private class Database(context: Context) : SQLiteOpenHelper(context, FILE, null, 1) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE ($ID TEXT PRIMARY KEY NOT NULL, $TYPE TEXT NOT NULL, " +
                    "$NAME TEXT NOT NULL, $PAYLOAD TEXT NOT NULL)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    companion object {
        private const val FILE = "bigpicture_events.db"
        private const val TABLE = "events"
        private const val ID = "id"
        private const val TYPE = "type"
        private const val NAME = "name"
        private const val PAYLOAD = "payload"
    }
}
