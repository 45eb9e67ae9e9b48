package com.vk.libsqliteext

import io.requery.android.database.sqlite.SQLiteDatabase

/** The log of changed rows that com.vk.sqliteext.observer reads; temporary, so it belongs to one connection. */
internal const val CHANGES_LOG = "sqliteext_changes"

/**
 * Loads the app's SQLite extensions on this connection: the row-change log. Temporary triggers on each table note
 * every inserted (0), updated (1) and deleted (2) row in [CHANGES_LOG]. The log is written in the same
 * transaction as the rows, so a rollback leaves no trace there either. Loading again adds what is missing.
 */
fun SQLiteDatabase.loadCustomSqliteExtensions() {
    execSQL("CREATE TEMP TABLE IF NOT EXISTS $CHANGES_LOG(table_name TEXT NOT NULL, kind INTEGER NOT NULL, row_id INTEGER NOT NULL)")
    val tables = rawQuery("SELECT name FROM main.sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%'", null)
            .use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
    for (table in tables) {
        for ((kind, operation) in listOf("INSERT", "UPDATE", "DELETE").withIndex()) {
            val row = if (kind == 2) "old" else "new"
            execSQL("CREATE TEMP TRIGGER IF NOT EXISTS sqliteext_${table}_$kind AFTER $operation ON main.$table " +
                    "BEGIN INSERT INTO $CHANGES_LOG VALUES('$table', $kind, $row.rowid); END")
        }
    }
}
