/*
 * Turns message data into display text: a message's date and time, its body with mentions shown as
 * coloured names, and the label of forwarded or replied content. It also gives the kinds of a
 * message's attachments, an audio's artist and a money request's amounts. Most formatters read
 * their words from the resources of the Context they are given. MsgBodyFormatter and MentionStrip
 * share one mention pattern, so both read the same markup.
 */
package com.vk.im.ui.formatters

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import androidx.annotation.ColorInt
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachArtist
import com.vk.im.engine.models.attaches.AttachAudio
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.attaches.AttachCall
import com.vk.im.engine.models.attaches.AttachDeleted
import com.vk.im.engine.models.attaches.AttachDoc
import com.vk.im.engine.models.attaches.AttachLink
import com.vk.im.engine.models.attaches.AttachMiniApp
import com.vk.im.engine.models.attaches.AttachMoneyRequest
import com.vk.im.engine.models.attaches.AttachMoneyTransfer
import com.vk.im.engine.models.attaches.AttachPlaylist
import com.vk.im.engine.models.attaches.AttachPoll
import com.vk.im.engine.models.attaches.AttachStory
import com.vk.im.engine.models.attaches.AttachVideo
import com.vk.im.engine.models.attaches.AttachWallReply
import com.vk.im.engine.models.attaches.MoneyRequest
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.NestedMsg
import com.vk.im.engine.models.messages.WithUserContent
import com.vk.im.ui.R

/** The date and time of a message ("5 March, 14:05"). */
class MsgFwdTimeFormatter(private val context: Context) {
    /**
     * [time] is in epoch milliseconds. The platform's DateUtils writes the date and time in the
     * device's locale and clock format.
     */
    fun format(time: Long): String = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)

    fun format(time: Long, out: StringBuilder) {
        out.append(format(time))
    }
}

/** The text of a message: its mentions shown as names in [linkColor]. */
class MsgBodyFormatter(context: Context) {
    fun format(msg: Msg, profiles: ProfilesSimpleInfo, @ColorInt linkColor: Int): CharSequence {
        // A message without user content, or with a null body, gives an empty text.
        val body = (msg as? WithUserContent)?.body ?: return ""
        val text = SpannableStringBuilder()
        var start = 0
        // Each match copies the plain text before it, then its name in [linkColor]. For example,
        // "Hi [id1|Ann]!" matches at 3..11, giving "Hi ", then "Ann" coloured, then "!" from index
        // 12.
        for (mention in MentionStrip.MENTION.findAll(body)) {
            text.append(body, start, mention.range.first)
            val name = mention.groupValues[1]
            text.append(name, ForegroundColorSpan(linkColor), 0)
            start = mention.range.last + 1
        }
        // Appends the tail after the last mention, or the whole body when none matched.
        return text.append(body, start, body.length)
    }
}

/** The word that marks nested messages: "N forwarded messages", or the reply. */
class MsgNestedFormatter(private val context: Context) {
    fun format(content: WithUserContent, type: NestedMsg.Type): String = when (type) {
        // The number of forwarded messages picks the plural form and is filled in, e.g. 2
        // forwarded messages.
        NestedMsg.Type.FWD -> context.resources.getQuantityString(R.plurals.vkim_msg_fwd, content.fwd.size, content.fwd.size)
        NestedMsg.Type.REPLY -> context.getString(R.string.vkim_msg_reply)
    }
}

/** What kind of attachments a message has ("Video, Link"). */
class MsgAttachFormatter(private val context: Context) {
    /**
     * Looked up by the attachment's exact class, so any class not listed, subclasses included,
     * gets the generic attachment word.
     */
    private val names = mapOf(AttachVideo::class.java to R.string.vkim_attach_video, AttachAudio::class.java to R.string.vkim_attach_audio,
        AttachDoc::class.java to R.string.vkim_attach_doc, AttachWallReply::class.java to R.string.vkim_attach_wall_reply,
        AttachLink::class.java to R.string.vkim_attach_link, AttachMoneyTransfer::class.java to R.string.vkim_attach_money_transfer,
        AttachMoneyRequest::class.java to R.string.vkim_attach_money_request, AttachPlaylist::class.java to R.string.vkim_attach_playlist,
        AttachArtist::class.java to R.string.vkim_attach_artist, AttachCall::class.java to R.string.vkim_attach_call,
        AttachPoll::class.java to R.string.vkim_attach_poll, AttachStory::class.java to R.string.vkim_attach_story,
        AttachMiniApp::class.java to R.string.vkim_attach_mini_app, AttachDeleted::class.java to R.string.vkim_attach_deleted,
        AttachAudioMsg::class.java to R.string.vkim_attach_audio_msg)

    /**
     * The label does not depend on [attach]: every deleted attachment reads the same.
     */
    fun formatDeleted(attach: AttachDeleted): String = context.getString(R.string.vkim_attach_deleted)

    /**
     * Repeated kinds are listed once, in order of first appearance: video, video, link gives
     * "Video, Link". An empty list gives an empty text.
     */
    fun formatList(attaches: List<Attach>): CharSequence =
        attaches.map { context.getString(names[it.javaClass] ?: R.string.vkim_attach) }.distinct().joinToString(", ")
}

object AttachContentFormatter {
    /** The artist of an audio. */
    fun format(attach: AttachAudio): CharSequence = attach.artist()
}

/**
 * [withCollected] picks the string with two amounts, asked then collected. Otherwise only the
 * amount asked is filled in.
 */
object MoneyRequestFormatter {
    /** The amount asked, and with [withCollected] the amount collected. */
    fun format(context: Context, request: MoneyRequest, withCollected: Boolean): String =
        if (withCollected) context.getString(R.string.vkim_money_request_collected, request.amount, request.collected)
        else context.getString(R.string.vkim_money_request, request.amount)
}

/** Mentions in message text: `[id1|Ann]`, `[club2|News]`. */
object MentionStrip {
    /**
     * Matches "[", then id or club, an optional minus, digits, "|", a name with no "]", and a
     * closing "]". Group 1 is the name, so "[club-2|News]" matches with the name News. strip keeps
     * only group 1, so "[id1|Ann] hi" becomes "Ann hi".
     */
    val MENTION = Regex("\\[(?:id|club)-?\\d+\\|([^\\]]+)]")

    /** The text with each mention as its name. */
    fun strip(text: String): CharSequence = MENTION.replace(text, "$1")
}
