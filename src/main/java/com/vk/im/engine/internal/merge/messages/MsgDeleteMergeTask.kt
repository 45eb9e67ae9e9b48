/*
 * Deletes one dialog's messages within a weight range and repairs the history marks and the read
 * flag around the gap. onMerge does all its work in one storage transaction and resolves the
 * stored weight range first; if there is no range, nothing changes. The read flag is computed from
 * the boundary history entries before any rows are deleted. The messages are then deleted, the
 * marks on the entries next to the gap are rewritten from their post-deletion neighbours, and the
 * read flag is stored last. The result is always null.
 */
package com.vk.im.engine.internal.merge.messages

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.internal.merge.MergeTask
import com.vk.im.engine.internal.storage.StorageManager
import com.vk.im.engine.internal.storage.delegates.messages.MsgRangeArgs
import com.vk.im.engine.internal.storage.models.MsgHistoryEntryStorageModel
import com.vk.im.engine.models.Weight
import com.vk.im.engine.models.WeightRange
import com.vk.im.engine.models.messages.MsgSyncState

/**
 * [MergeTask] that deletes range of messages from the storage.
 *
 * @property args - dialog and start/finish weights of the range
 */
class MsgDeleteMergeTask(
        private val args: MsgRangeArgs,
        private val keepState: Boolean = false
) : MergeTask<Void?>() {

    /**
     * Holds the history entry exactly at a weight, if one exists, and the nearest stored entries
     * on either side of it.
     */
    private data class HistoryEntryInfo(val exact: MsgHistoryEntryStorageModel?,
                                        val before: MsgHistoryEntryStorageModel?,
                                        val after: MsgHistoryEntryStorageModel?)

    private fun getRange(manager: StorageManager, args: MsgRangeArgs): WeightRange? {
        return manager.messages().getWeightRange(args)
    }

    private fun findBoundaryEntries(
        manager: StorageManager,
        dialogId: Int,
        weight: Weight
    ): HistoryEntryInfo {
        val exactModel = manager.messages().getHistoryEntry(dialogId, weight)
        val nearest = manager.messages().getNearestHistoryEntries(dialogId, weight)
        return HistoryEntryInfo(exactModel, nearest.before, nearest.after)
    }

    /**
     * Returns null when the dialog has no last history entry; otherwise it returns true only when
     * neither boundary reports sent history outside the range. A start at Weight.min and an end at
     * Weight.max count as having nothing beyond them, so deleting the whole history gives true
     * whenever a last entry exists.
     */
    private fun computeReadFlag(
        manager: StorageManager,
        dialogId: Int,
        startWeight: Weight,
        endWeight: Weight
    ): Boolean? {
        val startInfo = findBoundaryEntries(manager, dialogId, startWeight)
        val startExactModel = startInfo.exact
        val startModelBefore = startInfo.before
        val startModelAfter = startInfo.after
        val endInfo = findBoundaryEntries(manager, dialogId, endWeight)
        val endExactModel = endInfo.exact
        val endModelBefore = endInfo.before
        val endModelAfter = endInfo.after
        // Set when an entry exists before the start. Otherwise it uses the exact start entry's
        // beforeMark, and failing that the beforeMark of the entry after the start. It is false if
        // neither entry exists.
        val anyBeforeSent = !startWeight.isMin() && (
            startModelBefore != null || 
            (startModelAfter?.let {
                startExactModel?.beforeMark ?: it.beforeMark
            } ?: startExactModel?.beforeMark ?: false)
        )
        // Mirrors the start check at the end: an entry after the end, or else the exact end
        // entry's afterMark, or the afterMark of the entry before the end.
        val anyAfterSent = !endWeight.isMax() && (
            endModelAfter != null ||
            (endModelBefore?.let {
                endExactModel?.afterMark ?: it.afterMark
            } ?: endExactModel?.afterMark ?: false)
        )
        val newLastSent = anyBeforeSent || anyAfterSent
        val curLastModel = manager.messages().getLastHistoryEntry(dialogId)
        return if (curLastModel == null) {
            null
        } else {
            !newLastSent
        }
    }

    /**
     * With keepState every message in the range is deleted; without it, messages in the SENDING
     * state are kept.
     */
    private fun deleteInRange(manager: StorageManager, dialogId: Int, fromWeight: Weight, toWeight: Weight, keepState: Boolean) {
        if (keepState) {
            manager.messages().deleteRange(dialogId, fromWeight, toWeight)
        } else {
            val forbiddenSyncState = MsgSyncState.SENDING
            manager.messages().deleteRangeExceptState(dialogId, fromWeight, toWeight, forbiddenSyncState)
        }
    }

    private fun deleteInRangeFlagged(
        manager: StorageManager,
        dialogId: Int,
        fromWeight: Weight,
        toWeight: Weight,
        keepState: Boolean,
        isWithFlag: Boolean
    ) {
        manager.messages().deleteRangeFlagged(dialogId, fromWeight, toWeight, keepState, isWithFlag)
    }

    private fun setReadFlag(manager: StorageManager, dialogId: Int, isRead: Boolean) {
        manager.messages().setReadFlag(dialogId, isRead)
    }

    private fun setEntryAfterMark(
        manager: StorageManager,
        entry: MsgHistoryEntryStorageModel,
        newFlag: Boolean
    ) {
        manager.messages().setAfterMark(entry.id, newFlag)
    }

    /**
     * Runs after deletion, so the neighbours it looks up are the entries that now border the gap.
     * Both boundaries get the same flag: it is true if any neighbour already marked that side of
     * the gap. For example, if only the entry before the start has afterMark set, all four
     * boundary marks become true.
     */
    private fun applyRangeFlags(
        manager: StorageManager,
        dialogId: Int,
        startWeight: Weight,
        endWeight: Weight
    ) {
        val startInfo = findBoundaryEntries(manager, dialogId, startWeight)
        val startExactModel = startInfo.exact
        val startModelBefore = startInfo.before
        val startModelAfter = startInfo.after
        val endInfo = findBoundaryEntries(manager, dialogId, endWeight)
        val endExactModel = endInfo.exact
        val endModelBefore = endInfo.before
        val endModelAfter = endInfo.after
        val beforeFlag = startModelBefore?.afterMark == true || (startExactModel?.beforeMark ?: startModelAfter?.beforeMark ?: false)
        val afterFlag = endModelAfter?.beforeMark == true || (endExactModel?.afterMark ?: endModelBefore?.afterMark ?: false)
        val newFlag = beforeFlag || afterFlag
        startModelBefore?.let {
            setEntryAfterMark(manager, it, newFlag)
        }
        // An exact entry at the start takes the before mark ahead of the first entry after the
        // start.
        if (startExactModel != null) {
            setEntryBeforeMark(manager, startExactModel, newFlag)
        } else if (startModelAfter != null) {
            setEntryBeforeMark(manager, startModelAfter, newFlag)
        }
        endModelAfter?.let {
            setEntryBeforeMark(manager, it, newFlag)
        }
        // The same precedence applies at the end: an exact entry there takes the after mark ahead
        // of the entry before it.
        if (endExactModel != null) {
            setEntryAfterMark(manager, endExactModel, newFlag)
        } else if (endModelBefore != null) {
            setEntryAfterMark(manager, endModelBefore, newFlag)
        }
    }

    private fun setEntryBeforeMark(
        manager: StorageManager,
        entry: MsgHistoryEntryStorageModel,
        newFlag: Boolean
    ) {
        manager.messages().setBeforeMark(entry.id, newFlag)
    }

    override fun onMerge(env: ImEnvironment): Void? {
        env.storage().transaction(fun(storageManager) {
            // This return leaves only the anonymous function, so the empty transaction completes
            // and onMerge still returns null.
            val range = getRange(storageManager, args) ?: return
            val startWeight = range.from
            val endWeight = range.to

            val newReadFlag = computeReadFlag(storageManager, args.dialogId, startWeight, endWeight)

            deleteInRange(storageManager, args.dialogId, startWeight, endWeight, keepState)

            deleteInRangeFlagged(storageManager, args.dialogId, startWeight, endWeight, false, false)

            applyRangeFlags(storageManager, args.dialogId, startWeight, endWeight)

            // A null flag means the dialog had no history entries, and the read flag is then left
            // unchanged.
            if (newReadFlag != null) {
                setReadFlag(storageManager, args.dialogId, newReadFlag)
            }
        }
        )
        return null
    }
}
