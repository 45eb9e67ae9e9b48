package com.vk.im.engine.internal.storage.structure

import io.requery.android.database.sqlite.SQLiteDatabase

/** Brings a database of an older version to the current one: the cache is dropped and made anew. */
class DbMigration {
    fun migrate(db: SQLiteDatabase, schema: DbSchema) {
        val tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' " +
                "AND name != 'android_metadata'", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        for (table in tables) db.execSQL("DROP TABLE $table")
        schema.setup(db)
    }
}
