/*
 * Turns a message into a short preview, formats a time of day with the platform's DateUtils, and
 * formats a dialog member's online state from the profile info passed in.
 */
package com.vk.im.ui.formatters

import android.content.Context
import android.text.format.DateUtils
import com.vk.im.engine.models.dialogs.DialogMember
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.WithUserContent
import com.vk.core.formatters.OnlineFormatter

class MsgShortContentFormatter(context: Context) {
    private val attaches = MsgAttachFormatter(context)

    /**
     * Anything that is not WithUserContent gives an empty string. A body, when present, wins over
     * the attachments and has its mentions stripped by MentionStrip.
     */
    fun format(msg: Msg): CharSequence = (msg as? WithUserContent)?.let {
        if (it.hasBody()) MentionStrip.strip(it.body) else attaches.formatList(it.attachList)
    } ?: ""
}

class MsgDateFormatter(private val context: Context) {
    fun formatTime(time: Long, destination: StringBuffer) {
        destination.append(DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME))
    }
}

object OnlineFormatterExt {
    /**
     * A member missing from info.users is formatted as offline with a last-seen of 0.
     */
    fun format(formatter: OnlineFormatter, member: DialogMember, info: ProfilesSimpleInfo): CharSequence =
        info.users[member.member.id].let { formatter.format(it?.online == true, it?.lastSeen ?: 0) }
}
