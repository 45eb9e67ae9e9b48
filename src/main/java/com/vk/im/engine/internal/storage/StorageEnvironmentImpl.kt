package com.vk.im.engine.internal.storage

import android.database.Cursor
import io.requery.android.database.sqlite.SQLiteDatabase

/** A boolean as the tables store it. */
internal fun flag(value: Boolean) = if (value) 1 else 0

/** What the storage delegates share: the manager and its database, with the SQL helpers they use. */
class StorageEnvironmentImpl(
    val storageManager: StorageManager,
    val db: SQLiteDatabase,
    val triggerFactory: StorageTriggerFactory
) {
    fun exec(sql: String, vararg args: Any?) = db.execSQL(sql, arrayOf(*args))

    /** Runs an INSERT and returns the new row's id. */
    fun insert(sql: String, vararg args: Any?): Long {
        exec(sql, *args)
        return query("SELECT last_insert_rowid()") { it.getLong(0) }.first()
    }

    /** Maps each row of the query's answer. */
    fun <T> query(sql: String, vararg args: Any?, map: (Cursor) -> T): List<T> =
            db.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { cursor ->
                val rows = ArrayList<T>(cursor.count)
                while (cursor.moveToNext()) rows.add(map(cursor))
                rows
            }
}
