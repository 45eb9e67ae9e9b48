/*
 * Merges server dialogs by handing the whole list to the storage's dialogs delegate in one call;
 * the task returns nothing.
 */
package com.vk.im.engine.internal.merge.dialogs

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.internal.merge.MergeTask
import com.vk.im.engine.models.dialogs.DialogApiModel

/** Stores the dialogs. */
class DialogInfoMergeTask(private val dialogs: List<DialogApiModel>) : MergeTask<Unit>() {
    override fun onMerge(env: ImEnvironment) = env.storage().dialogs().put(dialogs)
}
