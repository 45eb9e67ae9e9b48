package com.vk.im.engine.internal.storage.delegates.messages

import android.database.Cursor
import com.vk.im.engine.internal.api.MsgJson
import com.vk.im.engine.internal.storage.StorageEnvironmentImpl
import com.vk.im.engine.internal.storage.flag
import com.vk.im.engine.internal.storage.models.MsgHistoryEntryStorageModel
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Weight
import com.vk.im.engine.models.WeightRange
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgHistoryOnServerIsEmpty
import com.vk.im.engine.models.messages.MsgSyncState
import com.vk.im.engine.models.messages.WithUserContent
import org.json.JSONObject

/**
 * The stored messages, their places in the dialogs' histories, and the known ranges of those histories
 * (kind 0: weights, kind 1: message vk ids) beyond which messages may be missing.
 */
class MsgStorageManager(private val env: StorageEnvironmentImpl) {

    fun putMessages(msgs: List<Msg>) {
        for (msg in msgs) {
            if (msg.localId != 0) {
                updateMessages(listOf(msg))
            } else {
                msg.localId = env.insert("INSERT INTO messages(vk_id, dialog_id, time, weight, sync_state, " +
                        "has_space_before, has_space_after, from_id, content) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        *row(msg)).toInt()
            }
        }
    }

    /** Rewrites the stored messages, found by their local ids. */
    fun updateMessages(msgs: List<Msg>) {
        for (msg in msgs) {
            env.exec("UPDATE messages SET vk_id = ?, dialog_id = ?, time = ?, weight = ?, sync_state = ?, " +
                    "has_space_before = ?, has_space_after = ?, from_id = ?, content = ? WHERE local_id = ?",
                    *row(msg), msg.localId)
        }
    }

    /** The message's columns, in the order the INSERT and the UPDATE above name them. */
    private fun row(msg: Msg) = arrayOf<Any?>(msg.vkId, msg.dialogId, msg.time, msg.weight.value, msg.syncState.name,
            flag(msg.hasSpaceBefore), flag(msg.hasSpaceAfter), msg.from.id, content(msg))

    /** The lowest and highest weights of the stored messages in the range, or null when it holds none. */
    fun getWeightRange(args: MsgRangeArgs): WeightRange? =
            env.query("SELECT MIN(weight), MAX(weight) FROM messages WHERE dialog_id = ? AND weight >= ? AND weight <= ?",
                    args.dialogId, args.from.value, args.to.value) {
                if (it.isNull(0)) null else WeightRange(Weight(it.getLong(0)), Weight(it.getLong(1)))
            }.first()

    fun getHistoryEntry(dialogId: Int, weight: Weight): MsgHistoryEntryStorageModel? =
            entries("dialog_id = ? AND weight = ?", dialogId, weight.value).firstOrNull()

    fun getHistoryEntry(vkId: Int): MsgHistoryEntryStorageModel? = entries("vk_id = ?", vkId).firstOrNull()

    fun getLastHistoryEntry(dialogId: Int): MsgHistoryEntryStorageModel? =
            entries("dialog_id = ? ORDER BY weight DESC LIMIT 1", dialogId).firstOrNull()

    /** The entries just below and just above [weight] in the dialog. */
    fun getNearestHistoryEntries(dialogId: Int, weight: Weight) = NearestEntries(
            entries("dialog_id = ? AND weight < ? ORDER BY weight DESC LIMIT 1", dialogId, weight.value).firstOrNull(),
            entries("dialog_id = ? AND weight > ? ORDER BY weight LIMIT 1", dialogId, weight.value).firstOrNull())

    /** The server messages just below and just above vk id [vkId] in the dialog. */
    fun getNearestHistoryEntries(dialogId: Int, vkId: Int) = NearestEntries(
            entries("dialog_id = ? AND vk_id > 0 AND vk_id < ? ORDER BY vk_id DESC LIMIT 1", dialogId, vkId).firstOrNull(),
            entries("dialog_id = ? AND vk_id > ? ORDER BY vk_id LIMIT 1", dialogId, vkId).firstOrNull())

    fun deleteRange(dialogId: Int, from: Weight, to: Weight) =
            env.exec("DELETE FROM messages WHERE dialog_id = ? AND weight >= ? AND weight <= ?", dialogId, from.value, to.value)

    /** Deletes the range's messages, but those in [state]. */
    fun deleteRangeExceptState(dialogId: Int, from: Weight, to: Weight, state: MsgSyncState) =
            env.exec("DELETE FROM messages WHERE dialog_id = ? AND weight >= ? AND weight <= ? AND sync_state != ?",
                    dialogId, from.value, to.value, state.name)

    /**
     * Cuts the range out of the dialog's known weight ranges: messages there are no longer known. [keepFrom] and
     * [keepTo] keep the bounds themselves known.
     */
    fun deleteRangeFlagged(dialogId: Int, from: Weight, to: Weight, keepFrom: Boolean, keepTo: Boolean) {
        val where = "kind = 0 AND dialog_id = ? AND to_value >= ? AND from_value <= ?"
        val cut = env.query("SELECT from_value, to_value FROM msg_ranges WHERE $where", dialogId, from.value, to.value) {
            it.getLong(0) to it.getLong(1)
        }
        env.exec("DELETE FROM msg_ranges WHERE $where", dialogId, from.value, to.value)
        for ((start, end) in cut) {
            if (start < from.value) insertRange(0, dialogId, start, if (keepFrom) from.value else from.value - 1)
            if (end > to.value) insertRange(0, dialogId, if (keepTo) to.value else to.value + 1, end)
        }
    }

    /** Sets the read flag of the dialog's last message. */
    fun setReadFlag(dialogId: Int, isRead: Boolean) =
            env.exec("UPDATE messages SET is_read = ? WHERE local_id = " +
                    "(SELECT local_id FROM messages WHERE dialog_id = ? ORDER BY weight DESC LIMIT 1)", flag(isRead), dialogId)

    fun setBeforeMark(localId: Int, mark: Boolean) =
            env.exec("UPDATE messages SET has_space_before = ? WHERE local_id = ?", flag(mark), localId)

    fun setAfterMark(localId: Int, mark: Boolean) =
            env.exec("UPDATE messages SET has_space_after = ? WHERE local_id = ?", flag(mark), localId)

    /** Marks the vk ids [from]..[to] of the dialog as known. */
    fun updateHistoryRange(dialogId: Int, from: Int, to: Int) = addRange(1, dialogId, from.toLong(), to.toLong())

    /**
     * Marks the weights [from]..[to] of the dialog as known. The ranges keep no version nor marks of their own
     * ([version], [beforeMark], [afterMark]): the stored messages carry the marks.
     */
    fun updateWeightRange(dialogId: Int, from: Weight, to: Weight, version: Int, beforeMark: Boolean, afterMark: Boolean) =
            addRange(0, dialogId, from.value, to.value)

    /** The known weight range of the dialog that holds [weight], if any. */
    fun getWeightRangeAt(dialogId: Int, weight: Weight): WeightRange? =
            env.query("SELECT from_value, to_value FROM msg_ranges WHERE kind = 0 AND dialog_id = ? AND from_value <= ? " +
                    "AND to_value >= ?", dialogId, weight.value, weight.value) {
                WeightRange(Weight(it.getLong(0)), Weight(it.getLong(1)))
            }.firstOrNull()

    fun putHistoryOnServerIsEmpty(model: MsgHistoryOnServerIsEmpty) =
            env.exec("INSERT OR REPLACE INTO msg_history_on_server_is_empty(dialog_id, is_empty, store_version) " +
                    "VALUES(?, ?, ?)", model.dialogId, flag(model.isEmpty), model.storeVersion)

    /** Joins [from]..[to] with the ranges it overlaps or touches. */
    private fun addRange(kind: Int, dialogId: Int, from: Long, to: Long) {
        val where = "kind = ? AND dialog_id = ? AND to_value >= ? AND from_value <= ?"
        val args = arrayOf<Any?>(kind, dialogId, if (from == Long.MIN_VALUE) from else from - 1,
                if (to == Long.MAX_VALUE) to else to + 1)
        val joined = env.query("SELECT MIN(from_value), MAX(to_value) FROM msg_ranges WHERE $where", *args) {
            if (it.isNull(0)) from to to else minOf(from, it.getLong(0)) to maxOf(to, it.getLong(1))
        }.first()
        env.exec("DELETE FROM msg_ranges WHERE $where", *args)
        insertRange(kind, dialogId, joined.first, joined.second)
    }

    private fun insertRange(kind: Int, dialogId: Int, from: Long, to: Long) =
            env.exec("INSERT INTO msg_ranges(kind, dialog_id, from_value, to_value) VALUES(?, ?, ?, ?)", kind, dialogId, from, to)

    private fun entries(where: String, vararg args: Any?): List<MsgHistoryEntryStorageModel> =
            env.query("SELECT local_id, weight, has_space_before, has_space_after FROM messages WHERE $where", *args, map = ::entry)

    private fun entry(c: Cursor) = MsgHistoryEntryStorageModel(c.getInt(0), Weight(c.getLong(1)), c.getInt(2) != 0, c.getInt(3) != 0)

    /** The stored messages of the dialog, oldest first. */
    fun getMsgs(dialogId: Int): List<Msg> = msgs("dialog_id = ? ORDER BY weight", dialogId)

    /** The stored messages of [localIds], in the histories' order. */
    fun getMsgs(localIds: IntArray): List<Msg> = if (localIds.isEmpty()) emptyList()
            else msgs("local_id IN (${localIds.joinToString(",") { "?" }}) ORDER BY weight", *localIds.toTypedArray())

    fun getLastMsg(dialogId: Int): Msg? = msgs("dialog_id = ? ORDER BY weight DESC LIMIT 1", dialogId).firstOrNull()

    private fun msgs(where: String, vararg args: Any?): List<Msg> =
            env.query("SELECT local_id, vk_id, dialog_id, time, weight, sync_state, has_space_before, has_space_after, " +
                    "from_id, content FROM messages WHERE $where", *args) { c ->
                (c.getString(9)?.let { MsgJson.parse(JSONObject(it)) } ?: Msg()).apply {
                    localId = c.getInt(0)
                    vkId = c.getInt(1)
                    dialogId = c.getInt(2)
                    time = c.getLong(3)
                    weight = Weight(c.getLong(4))
                    syncState = MsgSyncState.valueOf(c.getString(5))
                    hasSpaceBefore = c.getInt(6) != 0
                    hasSpaceAfter = c.getInt(7) != 0
                    from = Member(c.getInt(8))
                }
            }

    /** What a user wrote, as its API object; null for other messages. */
    private fun content(msg: Msg): String? = (msg as? WithUserContent)?.let { MsgJson.toJson(it).toString() }

    /** The entries just [before] and just [after] a place in the history. */
    class NearestEntries(val before: MsgHistoryEntryStorageModel?, val after: MsgHistoryEntryStorageModel?)
}
