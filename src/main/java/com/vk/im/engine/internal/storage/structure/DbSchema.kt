/*
 * Defines the messenger database's tables and indexes as a list of DDL statements and applies them
 * in order to a given database. Every statement uses IF NOT EXISTS, so setup only adds what is
 * absent and never alters a table that already exists, even one with an older layout; DbMigration
 * calls it after dropping all tables. The users, contacts, emails and groups tables share one
 * column layout, built from their names.
 */
package com.vk.im.engine.internal.storage.structure

import io.requery.android.database.sqlite.SQLiteDatabase

/** The tables of the messenger's database. */
class DbSchema {
    /** Creates what is missing; running it again changes nothing. */
    fun setup(db: SQLiteDatabase) {
        // Order matters: each index statement comes after the CREATE TABLE for messages, so the
        // table exists when its index is built.
        for (sql in STATEMENTS) db.execSQL(sql)
    }

    companion object {
        const val VERSION = 1

        /**
         * The unique index on vk_id covers only rows with vk_id > 0, so any number of messages
         * with vk_id 0 or below may coexist while positive server ids stay unique.
         */
        private val STATEMENTS = listOf(
            "CREATE TABLE IF NOT EXISTS messages(local_id INTEGER PRIMARY KEY, vk_id INTEGER NOT NULL, " +
                    "dialog_id INTEGER NOT NULL, time INTEGER NOT NULL, weight INTEGER NOT NULL, " +
                    "sync_state TEXT NOT NULL, is_read INTEGER NOT NULL DEFAULT 0, " +
                    "has_space_before INTEGER NOT NULL, has_space_after INTEGER NOT NULL, " +
                    "from_id INTEGER NOT NULL DEFAULT 0, content TEXT)",
            "CREATE UNIQUE INDEX IF NOT EXISTS messages_vk_id ON messages(vk_id) WHERE vk_id > 0",
            "CREATE INDEX IF NOT EXISTS messages_weight ON messages(dialog_id, weight)",
            // Known stretches of a dialog's history: kind 0 holds weights, kind 1 message vk ids.
            "CREATE TABLE IF NOT EXISTS msg_ranges(kind INTEGER NOT NULL, dialog_id INTEGER NOT NULL, " +
                    "from_value INTEGER NOT NULL, to_value INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS msg_history_on_server_is_empty(dialog_id INTEGER PRIMARY KEY, " +
                    "is_empty INTEGER NOT NULL, store_version INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS dialogs(id INTEGER PRIMARY KEY, sort_id INTEGER NOT NULL, " +
                    "unread_count INTEGER NOT NULL, is_pinned INTEGER NOT NULL, title TEXT, " +
                    "is_casper INTEGER NOT NULL DEFAULT 0, members TEXT NOT NULL DEFAULT '', bar TEXT, " +
                    "business_notify TEXT, business_notify_visible INTEGER NOT NULL DEFAULT 0, " +
                    "msg_request TEXT NOT NULL DEFAULT 'NONE', pinned_msg TEXT, sync_time INTEGER NOT NULL DEFAULT 0, " +
                    "theme TEXT NOT NULL DEFAULT 'Default', chat_settings TEXT)",
            "CREATE TABLE IF NOT EXISTS dialogs_history_meta(filter TEXT PRIMARY KEY, weight INTEGER NOT NULL, " +
                    "is_complete INTEGER NOT NULL, pinned_count INTEGER NOT NULL)"
        ) + listOf("users", "contacts", "emails", "groups").map {
            "CREATE TABLE IF NOT EXISTS $it(id INTEGER PRIMARY KEY, name TEXT NOT NULL, " +
                    "flagged INTEGER NOT NULL, sync_time INTEGER NOT NULL, online INTEGER NOT NULL DEFAULT 0, " +
                    "last_seen INTEGER NOT NULL DEFAULT 0)"
        }
    }
}
