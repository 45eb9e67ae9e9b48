/*
 * Shows or hides a dialog's business notice on the server first, so a refused request throws
 * before storage changes. Then the stored flag is set and the dialog is emitted as reread.
 */
package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.events.OnDialogsUpdatedEvent
import com.vk.im.engine.internal.api.ImApiRequest
import com.vk.im.engine.internal.api.run

/** Shows or hides the dialog's business note: on the server, then in the storage ([changerTag] names who). */
class DialogBusinessNotifyInfoVisibilityChangeCmd(
    private val dialogId: Int,
    private val visible: Boolean,
    private val changerTag: String?
) : ImEngineCmd<Unit>() {
    override fun onExecute(env: ImEnvironment) {
        ImApiRequest("messages.setBusinessNotifyVisible") {}.param("peer_id", dialogId).param("visible", if (visible) 1 else 0).run()
        val dialogs = env.storage().dialogs()
        dialogs.setBusinessNotifyVisible(dialogId, visible)
        // The event carries the dialog reread after the update, and changerTag is passed through
        // unchanged.
        env.emitEvent(null, OnDialogsUpdatedEvent(dialogs.get(listOf(dialogId)), changerTag))
    }
}
