/*
 * Merges one page of dialogs, the span between fromWeight and toWeight under one filter, into
 * storage inside a single transaction. It stores the dialog info, then updates the stored history
 * meta for the filter, then deletes message history for local dialogs in that span that the page
 * no longer contains. The deletion step passes each stale dialog id to a nested consumer, which
 * runs a MsgDeleteMergeTask over that dialog's messages.
 */
package com.vk.im.engine.internal.merge.dialogs

import com.vk.core.extensions.addIf
import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.internal.merge.MergeTask
import com.vk.im.engine.internal.merge.messages.MsgDeleteMergeTask
import com.vk.im.engine.internal.storage.StorageManager
import com.vk.im.engine.internal.storage.delegates.messages.MsgRangeArgs
import com.vk.im.engine.internal.storage.models.DialogsHistoryMetaStorageModel
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.Weight
import com.vk.im.engine.models.dialogs.DialogApiModel
import com.vk.im.engine.models.dialogs.DialogsFilter
import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.collection.IntCollection

class DialogsHistoryMergeTask(
        private val dialogs: List<DialogApiModel>,
        private val filter: DialogsFilter,
        private val fromWeight: Weight,
        private val toWeight: Weight,
        private val forceSync: Boolean,
        private val fullSync: Boolean
) : MergeTask<Unit>() {

    override fun onMerge(env: ImEnvironment) {
        val storageManager = env.storage()

        // The three steps share one transaction, so the dialogs, the meta and the deletions are
        // all stored together or none are.
        storageManager.transaction(fun(storage: StorageManager?) {
            mergeDialogInfo(env)
            mergeHistoryMeta(env)
            deleteStaleHistory(env)
        }
        )
    }

    private fun mergeDialogInfo(env: ImEnvironment) {
        DialogInfoMergeTask(dialogs).merge(env)
    }

    // Deletes the message history of local dialogs in the range that are missing from [dialogs]
    private fun deleteStaleHistory(env: ImEnvironment) {
        val storageManager = env.storage()
        val storageManagerDialogsHistory = storageManager.dialogs().history()
        val dialogIds = IntArrayList(dialogs.size).apply {
            for (dialog in dialogs) {
                add(dialog.id)
            }
        }
        // Only local entries with a positive sortId are taken as candidates for deletion.
        val localDialogs = storageManagerDialogsHistory.getEntries(fromWeight, filter,
                Direction.BEFORE, toWeight)
                .filter { it.sortId > 0 }
        val localDialogIds: IntArrayList = IntArrayList(localDialogs.size).apply {
            for (dialog in localDialogs) {
                add(dialog.dialogId)
            }
        }
        // For example, if the page holds dialogs 1 and 2 and storage lists 1 and 3 in the span,
        // only dialog 3 is left to be deleted.
        localDialogIds.apply { removeAll(dialogIds) }
                .apply { forEach(DialogHistoryDeleter(this@DialogsHistoryMergeTask, Weight.max(), env)) }
    }

    /**
     * Leaves the stored meta alone without forceSync when there is none yet or it lies above
     * fromWeight, and without fullSync when it lies below toWeight; otherwise it writes a meta
     * ending at toWeight.
     */
    private fun mergeHistoryMeta(env: ImEnvironment) {
        val storageManager = env.storage()
        val dialogsHistoryStorageManager = storageManager.dialogs().history()
        val histMeta = dialogsHistoryStorageManager.getMeta(filter)
        // Holds the pinned count, despite the name, and is stored in the new meta.
        val hasPinned = storageManager.pinned().count()
        if (histMeta == null && !forceSync) {
            return
        }

        if (histMeta != null && histMeta.weight > fromWeight && !forceSync) {
            return
        }

        if (histMeta != null && histMeta.weight < toWeight && !fullSync) {
            return
        }

        val metas = mutableListOf<DialogsHistoryMetaStorageModel>()
        val newHistMeta = DialogsHistoryMetaStorageModel(filter, toWeight, fullSync, hasPinned)
        // Skipped when the new meta equals the stored one, so an unchanged meta is not written
        // again.
        metas.addIf(newHistMeta, newHistMeta != histMeta)

        // A MAIN page also updates the meta of the UNREAD filter, using a copy of the new meta.
        if (filter == DialogsFilter.MAIN) {
            val relatedFilters = listOf(DialogsFilter.UNREAD)
            for (item in relatedFilters) {
                val histMetaRelated: DialogsHistoryMetaStorageModel? = dialogsHistoryStorageManager.getMeta(item)
                // an incomplete meta doesn't replace an existing related meta that is complete or not above its weight
                if (!newHistMeta.isComplete && histMetaRelated != null && (histMetaRelated.isComplete || histMetaRelated.weight <= newHistMeta.weight)) {
                    continue
                }
                metas.add(newHistMeta.copy(filter = item))
            }
        }
        // Writes the main meta and any related ones in one call; this may be an empty list.
        dialogsHistoryStorageManager.putMetas(metas)
    }

    // Deletes the messages of a dialog between the task's toWeight and [weight]
    private class DialogHistoryDeleter(private val task: DialogsHistoryMergeTask,
                                       private val weight: Weight,
                                       private val env: ImEnvironment): IntCollection.IntConsumer {
        override fun accept(t: Int) {
            // Range for dialog t, from the task's toWeight up to the deleter's weight, which is
            // Weight.max() here.
            val r = MsgRangeArgs.create(t, task.toWeight, weight)
            MsgDeleteMergeTask(r).merge(env)
        }
    }
}
