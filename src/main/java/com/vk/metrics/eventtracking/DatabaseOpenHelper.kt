/*
 * Creates the tracked-events schema at version 1: a sessions table keyed by session id, and an
 * events table with each event's name, app hash, session, date and user.
 */
package com.vk.metrics.eventtracking

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The tracked events' database: the sessions and the events logged in them. */
internal class DatabaseOpenHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, "tracked_events.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE sessions(session_id INTEGER PRIMARY KEY)")
        db.execSQL(
            "CREATE TABLE events(event_name TEXT NOT NULL, app_hash TEXT, session_id INTEGER, " +
                "date INTEGER NOT NULL, user_id INTEGER NOT NULL)"
        )
        // The column order (event_name, user_id) lets this index serve lookups by name alone or by
        // name and user.
        db.execSQL("CREATE INDEX events_name_user ON events(event_name, user_id)")
    }

    /**
     * The version passed to SQLiteOpenHelper stays 1, so there is nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        /**
         * The constructor is private, and each call here makes a new helper.
         */
        fun open(context: Context): SQLiteOpenHelper = DatabaseOpenHelper(context)
    }
}
