package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.models.EntityValue
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.dialogs.DialogExt

/** A dialog with its profiles, read as [DialogsGetByIdCmd] reads it; a dialog found nowhere is empty. */
class DialogExtGetCmd(private val dialogId: Int, private val source: Source) : ImEngineCmd<DialogExt>() {
    override fun onExecute(env: ImEnvironment): DialogExt {
        val value = env.submit(this, DialogsGetByIdCmd(DialogsGetByIdArgs(dialogId, source, true, null))).getValue(dialogId)
        val dialog = value.value ?: Dialog(dialogId)
        return DialogExt(EntityValue(dialog, value.isExpired), profilesOf(env, listOf(dialog)))
    }
}
