/*
 * Stand-in for requery's sqlite-android (io.requery.android.database.sqlite), which no registry here serves: the
 * members the app calls, handed on to android.database.sqlite. Where requery runs the app's native row-change
 * observer inside its SQLite, this one hands the committed changes to com.vk.sqliteext.observer.
 */
package io.requery.android.database.sqlite

import android.database.Cursor
import com.vk.sqliteext.observer.dispatchChanges

class SQLiteDatabase internal constructor(internal val db: android.database.sqlite.SQLiteDatabase) {

    interface CursorFactory

    fun execSQL(sql: String) {
        db.execSQL(sql)
        written()
    }

    fun execSQL(sql: String, bindArgs: Array<Any?>) {
        db.execSQL(sql, bindArgs)
        written()
    }

    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor = db.rawQuery(sql, selectionArgs)

    /** Android offers no deferred transaction: its nearest, IMMEDIATE, takes the write lock at once. */
    fun beginTransactionDeferred() = db.beginTransactionNonExclusive()

    fun setTransactionSuccessful() = db.setTransactionSuccessful()

    fun endTransaction() {
        db.endTransaction()
        written()
    }

    private fun written() {
        if (!db.inTransaction()) dispatchChanges()
    }
}
