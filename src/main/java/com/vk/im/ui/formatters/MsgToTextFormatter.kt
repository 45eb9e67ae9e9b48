/*
 * Renders messages, with their forwarded messages, replies and attachments, as one plain-text
 * string. The public methods all funnel into formatMessageList, which hands each message to
 * formatMsg. User messages go through formatContentBlock, which recurses into forwards and
 * replies, one indent level deeper each time. Other messages go through msgBodyFormatter.
 * formatAttach chooses the text for each attachment by its type, and formatContent numbers the
 * attachments when a message has more than one. The helper formatters are built on first use
 * without locking and are then kept for the life of the instance.
 */
package com.vk.im.ui.formatters

import android.content.Context
import android.graphics.Color

import com.vk.core.formatters.FileSizeFormatter
import com.vk.core.util.DurationFormatter
import com.vk.im.engine.models.CallState
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachArtist
import com.vk.im.engine.models.attaches.AttachAudio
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
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.NestedMsg
import com.vk.im.engine.models.messages.WithUserContent
import com.vk.im.engine.utils.extensions.allDeleted
import com.vk.im.ui.R

/**
 * The context supplies the string resources and is passed to every helper formatter that needs
 * localized text.
 */
class MsgToTextFormatter(private val context: Context) {
    /**
     * Returned by formatMsg in place of a null message.
     */
    private val ellipsis = "\u2026"
    private val newline = "\n"
    /**
     * Matches both LF and CRLF, so indentLines pads every line whatever its line ending; a CRLF
     * comes out as a plain newline.
     */
    private val newlineRegex = "\\r?\\n".toRegex()
    /**
     * Repeated once per depth level, so depth 2 gives four leading spaces.
     */
    private val indent = "  "

    private val nameFormatter by lazy(LazyThreadSafetyMode.NONE) { DisplayNameFormatter() }
    private val timeFormatter by lazy(LazyThreadSafetyMode.NONE) { MsgFwdTimeFormatter(context) }
    private val msgBodyFormatter by lazy(LazyThreadSafetyMode.NONE) { MsgBodyFormatter(context) }
    private val msgNestedFormatter by lazy(LazyThreadSafetyMode.NONE) { MsgNestedFormatter(context) }
    private val msgAttachFormatter by lazy(LazyThreadSafetyMode.NONE) { MsgAttachFormatter(context) }
    private val durationFormatter by lazy(LazyThreadSafetyMode.NONE) { DurationFormatter(context) }

    /**
     * Builds the "name, time" heading line for top-level content and for nested forwards or
     * replies, with the time lowercased.
     */
    private fun formatContentHeader(content: WithUserContent, info: ProfilesSimpleInfo): String {
        val displayName = formatDisplayName(content.getFrom(), info)
        val time = formatTime(content.getTime())
            .toLowerCase()
        return buildString {
            append(displayName)
            append(", ")
            append(time)
        }
    }

    private fun formatTime(time: Long): String {
        return timeFormatter.format(time)
    }

    private fun formatDisplayName(from: Member, profiles: ProfilesSimpleInfo): String {
        return nameFormatter.format(from, profiles)
    }

    /**
     * Picks the text for one attachment by its type. Most branches put an optional title or
     * description on a row above defaultText. member is used only for calls, and isForwarded only
     * for money requests.
     */
    private fun formatAttach(attach: Attach, member: Member, isForwarded: Boolean): String {
        val text = when (attach) {
            is AttachVideo -> {
                var content = buildString {
                    // Place an actual description on the first row for video
                    if (attach.description().isNotBlank()) {
                        append(attach.description())
                        append('\n')
                    }
                    append(attach.defaultText())
                }
                content
            }

            is AttachAudio -> {
                buildString {
                    append(AttachContentFormatter.format(attach))
                    // An em dash separates the AttachContentFormatter output from the track title.
                    append(" \u2014 ")
                    append(attach.title())
                }
            }

            is AttachDoc -> {
                val formattedSize = FileSizeFormatter.format(attach.size())
                var content = ""
                // Place an attach desc and size on the first row for a doc
                content += if (attach.description().isBlank()) {
                    "$formattedSize\n"
                } else {
                    "${attach.description()} • $formattedSize\n"
                }
                content += attach.defaultText()
                content
            }

            is AttachWallReply -> {
                var content = ""
                // Place the reply text on the first row
                if (attach.text().isNotBlank()) {
                    content += attach.text()
                    content += '\n'
                }
                content += attach.defaultText()
                content
            }

            is AttachLink -> {
                var content = ""
                if (attach.title().isNotBlank()) {
                    content = attach.title()
                    content += '\n'
                }
                // The URL is always the last row; the title row appears only when the title is not
                // blank.
                content += attach.url()
                content
            }

            is AttachMoneyTransfer -> attach.description()
            is AttachMoneyRequest -> {
                // isForwarded here carries the summary flag from formatContentBlock, so the last
                // argument is true only when no bracketed summary is shown above.
                MoneyRequestFormatter.format(context, attach.moneyRequest(), !isForwarded)
            }

            is AttachPlaylist -> {
                var content = ""
                if (attach.title().isNotBlank()) {
                    content = attach.title()
                    content += '\n'
                }
                content += attach.defaultText()
                content
            }

            is AttachArtist -> {
                var content = ""
                if (attach.name().isNotBlank()) {
                    content += attach.name()
                    content += '\n'
                }
                content += attach.defaultText()
                content
            }

            is AttachCall -> {
                var content = formatCall(attach, member)
                content
            }

            is AttachPoll -> {
                attach.defaultText()
            }

            is AttachDeleted -> {
                // Deleted attachments get their wording from msgAttachFormatter rather than from
                // defaultText.
                msgAttachFormatter.formatDeleted(attach)
            }

            is AttachMiniApp -> {
                var content = ""
                if (attach.title().isNotBlank()) {
                    content += attach.title()
                    content += '\n'
                }
                content += attach.defaultText()
                content
            }

            else -> {
                // Every type without its own branch, stories included, falls back to defaultText.
                attach.defaultText()
            }
        }

        return text
    }

    /**
     * Produces two rows: the direction, then the state. The call is outgoing when its initiator
     * equals the member given to the public methods, not the message author.
     */
    private fun formatCall(attach: AttachCall, memberSender: Member): String {
        val sender = if (attach.initiator() == memberSender) {
            context.getString(R.string.vkim_msg_list_call_outgoing)
        } else {
            context.getString(R.string.vkim_msg_list_call_incoming)
        }
        // ERROR and DONE are checked before direction, so they win for both sides. Any other state
        // of an incoming call reads as missed; for example, an incoming DECLINED call shows the
        // missed text. An outgoing call in an unlisted state leaves the second row empty.
        val state = when {
            attach.state() == CallState.ERROR -> {
                context.getString(R.string.vkim_msg_list_call_error)
            }

            attach.state() == CallState.DONE -> {
                durationFormatter.format(attach.duration())
            }

            attach.initiator() != memberSender -> {
                context.getString(R.string.vkim_msg_list_call_missed)
            }

            attach.initiator() == memberSender && attach.state() == CallState.CANCELLED -> {
                context.getString(R.string.vkim_msg_list_call_cancelled)
            }

            attach.initiator() == memberSender && attach.state() == CallState.DECLINED -> {
                context.getString(R.string.vkim_msg_list_call_declined)
            }

            else -> ""
        }
        return buildString {
            append(sender)
            append('\n')
            append(state)
        }
    }

    /**
     * Same "name, time" form as formatContentHeader, but read from a Msg.
     */
    private fun formatMsgHeader(msg: Msg, info: ProfilesSimpleInfo): String {
        val displayName = formatDisplayName(msg.getFrom(), info)
        val time = formatTime(msg.getTime())
            .toLowerCase()
        return buildString {
            append(displayName)
            append(", ")
            append(time)
        }
    }

    /**
     * A null message becomes the ellipsis. MsgFromUser takes the full block path with forwards,
     * replies and attachments. Any other Msg subtype is rendered by msgBodyFormatter alone.
     */
    private fun formatMsg(msg: Msg?, info: ProfilesSimpleInfo, member: Member, hasHeader: Boolean): String {
        return when {
            msg == null -> {
                ellipsis
            }

            msg is MsgFromUser -> {
                formatMsgFromUser(msg, info, member, hasHeader)
            }

            else -> {
                formatMsgBody(msg, info, hasHeader)
            }
        }
    }

    private fun formatMsgBody(msg: Msg, info: ProfilesSimpleInfo, hasHeader: Boolean): String {
        return buildString {
            if (hasHeader) {
                append(formatMsgHeader(msg, info))
                append(newline)
            }
            append(msgBodyFormatter.format(msg, info, Color.BLACK))
        }
    }

    private fun formatMsgFromUser(
        user: MsgFromUser,
        info: ProfilesSimpleInfo,
        member: Member,
        hasHeader: Boolean
    ): String {
        // Starts at depth 0, so the top-level lines carry no indentation.
        return formatContentBlock(
            content = user,
            info = info,
            memberSender = member,
            hasHeader = hasHeader,
            depth = 0
        )
    }

    /**
     * isForwarded is passed through unchanged to each formatAttach call.
     */
    private fun formatContent(content: WithUserContent, memberSender: Member, isForwarded: Boolean): String {
        return when {
            !content.hasAttaches() -> {
                ""
            }

            // Only exactly one attach skips numbering. hasAttaches() is checked first, so
            // content without attaches yields "".
            content.getAttachList().size != 1 -> {
                formatAttachList(content, memberSender, isForwarded)
            }

            else -> {
                formatSingleAttach(content, memberSender, isForwarded)
            }
        }
    }

    /**
     * Formats a [WithUserContent] block (a [MsgFromUser]) or a single [NestedMsg] in a conversation
     */
    private fun formatContentBlock(
        content: WithUserContent,
        info: ProfilesSimpleInfo,
        memberSender: Member,
        hasHeader: Boolean,
        depth: Int,
    ): String {
        // trimEnd() drops the trailing line break left by the last appendLine, so the caller decides
        // how blocks are separated.
        return buildString {
            // Title
            if (hasHeader) {
                // The heading is indented to this block's own depth.
                appendLine(indentLines(text = formatContentHeader(content, info), depth = depth))
            }

            // Nested forwarded messages
            if (content.hasForwards()) {
                // The forward marker sits one level deeper than this block, aligned with the
                // nested messages under it.
                val title = indentLines(text = formatForwarded(content), depth = depth + 1)
                // An empty line before an indent marker
                appendLine()
                // An indent marker
                appendLine(title)
                // Actual nested messages
                content.forEachForward {
                    // Each nested block indents its own lines at depth + 1 and is appended as is,
                    // not re-indented. The recursion stops at content with no forwards or replies.
                    // A blank line follows every nested block.
                    appendLine(formatContentBlock(
                        content = it,
                        info = info,
                        memberSender = memberSender,
                        hasHeader = true,
                        depth = depth + 1,
                    ))
                    appendLine()
                }
            }

            // Actual text
            if (content.hasBody()) {
                // Mentions are stripped before indenting, so the padding is added to the cleaned
                // text.
                appendLine(indentLines(text = stripMentions(content.getBody()), depth = depth))
            }

            // Attaches - place them just below text.
            // The bracketed summary is shown only with a header, a body, several attaches or a story.
            if (content.hasAttaches()) {
                // For example, a lone photo with no body and no header gets no summary, just its
                // formatted text. With a body, it becomes "[summary]" on one row and the
                // attachment text below.
                val hasAttaches =
                    content.hasBody() || hasHeader || content.getAttachList().size > 1 ||
                        content.hasAttachOfType(AttachStory::class.java)
                val postfix = if (hasAttaches) formatAttaches(content) else ""
                val body = formatContent(content = content, memberSender = memberSender, isForwarded = hasAttaches)
                // If both parts are blank, an empty (or, when nested, a padding-only) line is
                // still appended.
                val text = when {
                    postfix.isNotBlank() && body.isNotBlank() -> {
                        "[$postfix]\n$body"
                    }

                    postfix.isNotBlank() -> {
                        "[$postfix]"
                    }

                    body.isNotBlank() -> {
                        body.toString()
                    }

                    else -> ""
                }
                appendLine(indentLines(text = text, depth = depth))
            }

            // Reply - Always last
            if (content.hasReply()) {
                // The reply marker is indented one level deeper, like the forward marker.
                val title = indentLines(text = formatReply(content), depth = depth + 1)
                // An empty line before an indent marker
                appendLine()
                // An indent marker
                appendLine(title)
                // Actual nested message
                content.forEachReply {
                    // Replies always get a header
                    appendLine(formatContentBlock(
                        content = it,
                        info = info,
                        memberSender = memberSender,
                        hasHeader = true,
                        depth = depth + 1,
                    ))
                    appendLine()
                }
            }
        }.trimEnd()
    }


    /**
     * MentionStrip returns a CharSequence, which is converted here to a String.
     */
    private fun stripMentions(text: String): String {
        return MentionStrip.strip(text).toString()
    }


    /**
     * At depth 0 or below, the text is returned unchanged. Otherwise padding goes before the first
     * line and after every line break: "a\nb" at depth 1 becomes "  a\n  b". Empty lines get the
     * padding too.
     */
    private fun indentLines(text: String, depth: Int): String {
        return if (depth >= 1) {
            val padding = indent.repeat(depth)
            buildString {
                append(padding)
                append(text.replace(newlineRegex, "$newline$padding"))
            }
        } else {
            text
        }
    }

    /**
     * The reply wording comes from msgNestedFormatter and is wrapped in square brackets.
     */
    private fun formatReply(content: WithUserContent): String {
        val replyWord = msgNestedFormatter.format(content, NestedMsg.Type.REPLY)
        return "[$replyWord]"
    }

    /**
     * The forward wording is wrapped in brackets the same way as the reply marker.
     */
    private fun formatForwarded(content: WithUserContent): String {
        val fwdWord = msgNestedFormatter.format(content, NestedMsg.Type.FWD)
        return "[$fwdWord]"
    }

    private fun formatAttachList(content: WithUserContent, memberSender: Member, isForwarded: Boolean): String {
        // When every attachment is deleted, a single deleted string replaces the whole numbered
        // list.
        if (content.getAttachList().allDeleted()) {
            return context.getString(R.string.vkim_msg_etc_deleted)
        }
        return buildString {
            for (i in 0 until content.getAttachList().size) {
                // Numbering is 1-based. An attachment text of several rows continues on unnumbered
                // lines. Every item, the last included, ends with a newline.
                val position = i + 1
                val text = formatAttach(content.getAttachList()[i], memberSender, isForwarded)
                append("$position. $text")
                append(newline)
            }
        }
    }

    private fun formatSingleAttach(content: WithUserContent, memberSender: Member, isForwarded: Boolean): String {
        // Reads index 0 only; formatContent calls this only when the list has exactly one element.
        return formatAttach(content.getAttachList()[0], memberSender, isForwarded)
    }

    private fun formatAttaches(content: WithUserContent): CharSequence {
        // The bracketed summary covers the whole attachment list in a single msgAttachFormatter
        // call.
        return msgAttachFormatter.formatList(content.getAttachList())
    }

    fun formatMessage(msg: Msg, info: ProfilesInfo, member: Member): String {
        // A list of one message means formatMessageList adds no header.
        return formatMessageList(listOf(msg), info.toSimpleInfo(), member)
    }

    fun formatMessages(list: List<Msg>, info: ProfilesInfo, member: Member): String {
        return formatMessageList(list, info.toSimpleInfo(), member)
    }

    /**
     * Headers appear only when there are two or more messages, and a blank line separates
     * messages. Two messages give "header1\nbody1\n\nheader2\nbody2" once trimEnd drops the
     * trailing blank lines. An empty list returns "".
     */
    fun formatMessageList(msgList: List<Msg>, info: ProfilesSimpleInfo, member: Member): String {
        if (msgList.isEmpty()) return ""
        return buildString {
            for (msg in msgList) {
                appendLine(formatMsg(msg = msg, info = info, member = member, hasHeader = msgList.size > 1))
                appendLine()
            }
        }.trimEnd()
    }
}
