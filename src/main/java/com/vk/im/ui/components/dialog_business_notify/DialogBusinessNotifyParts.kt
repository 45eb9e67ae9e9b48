package com.vk.im.ui.components.dialog_business_notify

import com.vk.im.engine.events.Event
import com.vk.im.engine.events.OnDialogsUpdatedEvent
import com.vk.im.engine.models.EntityValue
import com.vk.im.engine.models.dialogs.Dialog
import io.reactivex.functions.Consumer

/** The dialog the component follows, while it follows one. */
class DialogBusinessNotifyComponentState {
    var isActive = false
    var dialog: EntityValue<Dialog>? = null
}

interface DialogBusinessNotifyComponentCallback {
    /** Whether the dialog's business note is to be shown. */
    fun onVisibilityChanged(visible: Boolean)
}

/** Hands the engine's dialog updates to the component. */
class EventConsumer(private val component: DialogBusinessNotifyComponent) : Consumer<Event> {
    override fun accept(event: Event) {
        if (event is OnDialogsUpdatedEvent) component.onDialogsUpdated(event.dialogs)
    }
}
