/*
 * Keeps the dialogs in the dialogs table and, for each filter, the meta of the dialog list in
 * dialogs_history_meta. put writes rows from API models with a sync time. get reads those rows
 * back into Dialog objects, attaches each dialog's last message from the message storage, and
 * marks a value expired once EXPIRE_MS has passed. History pages through dialogs by sort_id and
 * reads or writes the meta, and Pinned counts the pinned rows. Both inner classes use the
 * manager's environment.
 */
package com.vk.im.engine.internal.storage.delegates.dialogs

import com.vk.im.engine.internal.api.MsgJson
import com.vk.im.engine.internal.storage.StorageEnvironmentImpl
import com.vk.im.engine.internal.storage.flag
import com.vk.im.engine.internal.storage.models.DialogsHistoryMetaStorageModel
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.EntityValue
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MsgRequestStatus
import com.vk.im.engine.models.Weight
import com.vk.im.engine.models.dialogs.BusinessNotifyInfo
import com.vk.im.engine.models.dialogs.ChatSettings
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.dialogs.DialogApiModel
import com.vk.im.engine.models.dialogs.DialogThemeName
import com.vk.im.engine.models.dialogs.DialogsFilter
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** The stored dialogs, their list (history) and its meta. */
class DialogsStorageManager(private val env: StorageEnvironmentImpl) {
    private val history = History()
    private val pinned = Pinned()

    fun history(): History = history

    fun pinned(): Pinned = pinned

    /** Stores the dialogs as the server gave them at [syncTime] (ms). */
    fun put(dialogs: List<DialogApiModel>, syncTime: Long = System.currentTimeMillis()) {
        for (d in dialogs) {
            // INSERT OR REPLACE replaces a conflicting row wholesale, so a second put of a dialog
            // keeps only the newer values. Members are stored as comma-joined ids (for example
            // "1,2,-5"), the notify info as a small JSON object with text and description, and the
            // enums by name.
            env.exec("INSERT OR REPLACE INTO dialogs(id, sort_id, unread_count, is_pinned, title, is_casper, members, " +
                    "bar, business_notify, business_notify_visible, msg_request, pinned_msg, sync_time, theme, chat_settings) " +
                    "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    d.id, d.sortId, d.unreadCount, flag(d.isPinned), d.title, flag(d.isCasper),
                    d.members.joinToString(",") { it.id.toString() }, d.bar,
                    d.businessNotifyInfo?.let { JSONObject().put("text", it.text).put("description", it.description).toString() },
                    flag(d.isBusinessNotifyInfoVisible), d.msgRequestStatus.name, d.pinnedMsgContent, syncTime, d.themeName.name, d.chatSettings)
        }
    }

    /** The stored dialogs among [ids], with their last messages; one synced over [EXPIRE_MS] ago is expired. */
    fun get(ids: Collection<Int>): EntityIntMap<Dialog> {
        val result = EntityIntMap<Dialog>()
        val now = System.currentTimeMillis()
        // Each id is queried on its own, and an id with no row is left out of the map, so the
        // result can hold fewer entries than ids.
        for (id in ids) {
            env.query("SELECT title, unread_count, is_casper, members, bar, business_notify, business_notify_visible, " +
                    "msg_request, pinned_msg, sync_time, theme, chat_settings FROM dialogs WHERE id = ?", id) { c ->
                val notify = c.getString(5)?.let { JSONObject(it) }
                // Splitting members drops empty pieces, so an empty column gives no members.
                // Expiry is strict: a row with sync_time 0 read at now 600001 gives 600001 >
                // 600000 and is expired, while at now 600000 it is not.
                EntityValue(Dialog(id, c.getString(0), c.getInt(1), c.getInt(2) != 0,
                        c.getString(3).split(',').filter { it.isNotEmpty() }.map { Member(it.toInt()) }, c.getString(4),
                        notify?.let { BusinessNotifyInfo(it.optString("text"), it.optString("description")) }, c.getInt(6) != 0,
                        MsgRequestStatus.valueOf(c.getString(7)), c.getString(8)?.let { MsgJson.parse(JSONObject(it)) },
                        env.storageManager.messages().getLastMsg(id), DialogThemeName.valueOf(c.getString(10)),
                        c.getString(11)?.let { ChatSettings(JSONObject(it)) }), now - c.getLong(9) > EXPIRE_MS)
            }.firstOrNull()?.let { result.put(id, it) }
        }
        return result
    }

    fun setBusinessNotifyVisible(id: Int, visible: Boolean) =
            env.exec("UPDATE dialogs SET business_notify_visible = ? WHERE id = ?", flag(visible), id)

    fun setMsgRequestStatus(id: Int, status: MsgRequestStatus) =
            env.exec("UPDATE dialogs SET msg_request = ? WHERE id = ?", status.name, id)

    inner class History {
        /** The dialogs of [filter] from weight [from] towards [to] in [direction], in that order. */
        fun getEntries(from: Weight, filter: DialogsFilter, direction: Direction, to: Weight): List<DialogHistoryEntry> {
            // With BEFORE the query walks down from [from] to [to] (from 500 and to 100 give
            // sort_ids 500 to 100, descending). Any other direction walks up, so [from] must then
            // be the smaller weight. Both bounds are included.
            val range = if (direction == Direction.BEFORE) "sort_id <= ? AND sort_id >= ? ORDER BY sort_id DESC"
            else "sort_id >= ? AND sort_id <= ? ORDER BY sort_id"
            // Only UNREAD narrows the rows, to those with unread_count above 0; any other filter
            // reads every dialog in the range.
            val unread = if (filter == DialogsFilter.UNREAD) "unread_count > 0 AND " else ""
            return env.query("SELECT id, sort_id FROM dialogs WHERE $unread$range", from.value, to.value) {
                DialogHistoryEntry(it.getInt(0), it.getLong(1))
            }
        }

        // Null when no meta was stored for the filter; rows are keyed by the filter's enum name.
        fun getMeta(filter: DialogsFilter): DialogsHistoryMetaStorageModel? =
                env.query("SELECT weight, is_complete, pinned_count FROM dialogs_history_meta WHERE filter = ?", filter.name) {
                    DialogsHistoryMetaStorageModel(filter, Weight(it.getLong(0)), it.getInt(1) != 0, it.getInt(2))
                }.firstOrNull()

        fun putMetas(metas: List<DialogsHistoryMetaStorageModel>) {
            for (m in metas) {
                // Each meta replaces any earlier row for its filter.
                env.exec("INSERT OR REPLACE INTO dialogs_history_meta(filter, weight, is_complete, pinned_count) " +
                        "VALUES(?, ?, ?, ?)", m.filter.name, m.weight.value, flag(m.isComplete), m.pinnedCount)
            }
        }
    }

    inner class Pinned {
        /**
         * Counts the rows whose is_pinned is 1, the value put writes for a pinned dialog.
         */
        fun count(): Int = env.query("SELECT COUNT(*) FROM dialogs WHERE is_pinned = 1") { it.getInt(0) }.first()
    }

    class DialogHistoryEntry(val dialogId: Int, val sortId: Long)

    companion object {
        /**
         * Ten minutes, which is 600000 ms.
         */
        val EXPIRE_MS = TimeUnit.MINUTES.toMillis(10)
    }
}
