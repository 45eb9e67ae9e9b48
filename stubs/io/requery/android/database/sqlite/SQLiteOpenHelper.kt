/* Stand-in for requery's SQLiteOpenHelper (see SQLiteDatabase.kt): handed on to android.database.sqlite. */
package io.requery.android.database.sqlite

import android.content.Context

abstract class SQLiteOpenHelper(context: Context?, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) {
    private var database: SQLiteDatabase? = null

    /**
     * The factory is dropped here (null is passed on), unlike requery's helper, which opens its
     * database with it.
     */
    private val helper = object : android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
        override fun onCreate(db: android.database.sqlite.SQLiteDatabase) = this@SQLiteOpenHelper.onCreate(wrap(db))

        override fun onUpgrade(db: android.database.sqlite.SQLiteDatabase, oldVersion: Int, newVersion: Int) =
                this@SQLiteOpenHelper.onUpgrade(wrap(db), oldVersion, newVersion)
    }.apply {
        // One connection, as requery keeps: Android's write-ahead log would read on others.
        setWriteAheadLoggingEnabled(false)
    }

    val writableDatabase: SQLiteDatabase
        @Synchronized get() = wrap(helper.writableDatabase)

    @Synchronized
    private fun wrap(db: android.database.sqlite.SQLiteDatabase) =
            database?.takeIf { it.db === db } ?: SQLiteDatabase(db).also { database = it }

    abstract fun onCreate(db: SQLiteDatabase)

    abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)

    @Synchronized
    open fun close() {
        helper.close()
        database = null
    }
}
