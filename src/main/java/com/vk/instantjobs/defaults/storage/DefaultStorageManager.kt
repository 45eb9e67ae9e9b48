/*
 * Keeps the pending jobs in one SQLite table through an SQLiteOpenHelper, which opens the file on
 * first use and creates the table then. The controller inserts a job before running it, deletes it
 * once finished, and reads all rows back on start.
 */
package com.vk.instantjobs.defaults.storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The job database: each job not yet done, as its class name and its serialized form. */
class DefaultStorageManager(context: Context, databaseName: String) {

    class StoredJob(val id: Long, val type: String, val data: String)

    private val helper = object : SQLiteOpenHelper(context, databaseName, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE jobs (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, data TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    fun insert(type: String, data: String): Long {
        val values = ContentValues(2)
        values.put("type", type)
        values.put("data", data)
        // Returns the new row id, which the controller uses as the job's key. insertOrThrow throws
        // rather than returning -1 on failure.
        return helper.writableDatabase.insertOrThrow("jobs", null, values)
    }

    fun delete(id: Long) {
        helper.writableDatabase.delete("jobs", "id = ?", arrayOf(id.toString()))
    }

    fun getAll(): List<StoredJob> {
        // Rows are ordered by id, so stored jobs restart in the order they were submitted.
        helper.writableDatabase.query("jobs", arrayOf("id", "type", "data"), null, null, null, null, "id").use { c ->
            val jobs = ArrayList<StoredJob>(c.count)
            while (c.moveToNext()) {
                jobs.add(StoredJob(c.getLong(0), c.getString(1), c.getString(2)))
            }
            return jobs
        }
    }

    fun release() {
        helper.close()
    }
}
