package com.vk.sqliteext.observer

import com.vk.libsqliteext.CHANGES_LOG
import com.vk.libsqliteext.loadCustomSqliteExtensions
import io.requery.android.database.sqlite.SQLiteDatabase
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Hears of the rows created, updated and deleted in a table, by row id. */
interface SQLiteContentChangesListener {
    fun onChanges(tableName: String, createdRowIds: Collection<Long>, updatedRowIds: Collection<Long>, deletedRowIds: Collection<Long>)
}

private class Observer {
    val listeners = CopyOnWriteArrayList<SQLiteContentChangesListener>()
    var dispatching = false
}

private val observers = WeakHashMap<SQLiteDatabase, Observer>()

/** [listener] hears of the rows each committed write of this connection changed. */
fun SQLiteDatabase.addChangesListener(listener: SQLiteContentChangesListener) {
    loadCustomSqliteExtensions()
    synchronized(observers) { observers.getOrPut(this) { Observer() } }.listeners.add(listener)
}

fun SQLiteDatabase.removeChangesListener(listener: SQLiteContentChangesListener) {
    synchronized(observers) { observers[this] }?.listeners?.remove(listener)
}

/**
 * Hands the changes logged since the last call to the listeners, table by table, and clears them from the log.
 * The database calls it once its writes are committed, outside any transaction.
 */
internal fun SQLiteDatabase.dispatchChanges() {
    val observer = synchronized(observers) { observers[this] } ?: return
    synchronized(observer) {
        if (observer.dispatching) return
        observer.dispatching = true
        try {
            val changes = LinkedHashMap<String, List<MutableSet<Long>>>()
            var last = 0L
            rawQuery("SELECT rowid, table_name, kind, row_id FROM $CHANGES_LOG ORDER BY rowid", null).use { c ->
                while (c.moveToNext()) {
                    last = c.getLong(0)
                    changes.getOrPut(c.getString(1)) { List(3) { LinkedHashSet<Long>() } }[c.getInt(2)].add(c.getLong(3))
                }
            }
            if (last == 0L) return
            execSQL("DELETE FROM $CHANGES_LOG WHERE rowid <= ?", arrayOf(last))
            for ((table, rows) in changes) {
                for (listener in observer.listeners) listener.onChanges(table, rows[0], rows[1], rows[2])
            }
        } finally {
            observer.dispatching = false
        }
    }
}
