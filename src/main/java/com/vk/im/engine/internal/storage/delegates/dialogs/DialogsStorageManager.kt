package com.vk.im.engine.internal.storage.delegates.dialogs

import com.vk.im.engine.internal.storage.StorageEnvironmentImpl
import com.vk.im.engine.internal.storage.models.DialogsHistoryMetaStorageModel
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.Weight
import com.vk.im.engine.models.dialogs.DialogApiModel
import com.vk.im.engine.models.dialogs.DialogsFilter

/** The stored dialogs, their list (history) and its meta. */
class DialogsStorageManager(private val env: StorageEnvironmentImpl) {
    private val history = History()
    private val pinned = Pinned()

    fun history(): History = history

    fun pinned(): Pinned = pinned

    fun put(dialogs: List<DialogApiModel>) {
        for (d in dialogs) {
            env.exec("INSERT OR REPLACE INTO dialogs(id, sort_id, unread_count, is_pinned) VALUES(?, ?, ?, ?)",
                    d.id, d.sortId, d.unreadCount, if (d.isPinned) 1 else 0)
        }
    }

    inner class History {
        /** The dialogs of [filter] from weight [from] towards [to] in [direction], in that order. */
        fun getEntries(from: Weight, filter: DialogsFilter, direction: Direction, to: Weight): List<DialogHistoryEntry> {
            val range = if (direction == Direction.BEFORE) "sort_id <= ? AND sort_id >= ? ORDER BY sort_id DESC"
            else "sort_id >= ? AND sort_id <= ? ORDER BY sort_id"
            val unread = if (filter == DialogsFilter.UNREAD) "unread_count > 0 AND " else ""
            return env.query("SELECT id, sort_id FROM dialogs WHERE $unread$range", from.value, to.value) {
                DialogHistoryEntry(it.getInt(0), it.getLong(1))
            }
        }

        fun getMeta(filter: DialogsFilter): DialogsHistoryMetaStorageModel? =
                env.query("SELECT weight, is_complete, pinned_count FROM dialogs_history_meta WHERE filter = ?", filter.name) {
                    DialogsHistoryMetaStorageModel(filter, Weight(it.getLong(0)), it.getInt(1) != 0, it.getInt(2))
                }.firstOrNull()

        fun putMetas(metas: List<DialogsHistoryMetaStorageModel>) {
            for (m in metas) {
                env.exec("INSERT OR REPLACE INTO dialogs_history_meta(filter, weight, is_complete, pinned_count) " +
                        "VALUES(?, ?, ?, ?)", m.filter.name, m.weight.value, if (m.isComplete) 1 else 0, m.pinnedCount)
            }
        }
    }

    inner class Pinned {
        fun count(): Int = env.query("SELECT COUNT(*) FROM dialogs WHERE is_pinned = 1") { it.getInt(0) }.first()
    }

    class DialogHistoryEntry(val dialogId: Int, val sortId: Long)
}
