/*
 * Logs each message action as a tracker event that is always sent.
 */
package com.vk.im.ui.reporters

import com.vk.im.ui.components.common.MsgAction
import com.vk.metrics.eventtracking.Event
import com.vk.metrics.eventtracking.VkTracker

/** Tracks the actions taken on messages. */
class MsgActionReporter {
    companion object {
        /**
         * An action named REPLY picked in the popup logs im_msg_action_reply_popup.
         */
        fun reportAction(action: MsgAction, fromPopup: Boolean) =
            VkTracker.logEvent(Event("im_msg_action_${action.name.toLowerCase()}${if (fromPopup) "_popup" else ""}", Event.LogType.ALWAYS))
    }
}
