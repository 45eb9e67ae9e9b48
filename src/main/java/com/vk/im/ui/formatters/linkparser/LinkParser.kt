/*
 * Builds a Spannable from message text in two passes. The first pass replaces each mention markup
 * with the bare name, carrying a MentionSpan. The second runs each finder regex, in list order,
 * over the rewritten text and marks its matches with a LinkSpan subclass. The order of FINDERS
 * matters because a match is skipped when any LinkSpan, mentions included, already overlaps it. So
 * an e-mail is marked before a url could claim part of it, and a phone before its digits could
 * become a long number.
 */
package com.vk.im.ui.formatters.linkparser

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.Patterns
import com.vk.im.engine.models.Member
import com.vk.im.ui.formatters.linkparser.spans.EmailSpan
import com.vk.im.ui.formatters.linkparser.spans.HashtagSpan
import com.vk.im.ui.formatters.linkparser.spans.LinkSpan
import com.vk.im.ui.formatters.linkparser.spans.MentionSpan
import com.vk.im.ui.formatters.linkparser.spans.NumbersSpan
import com.vk.im.ui.formatters.linkparser.spans.PhoneSpan
import com.vk.im.ui.formatters.linkparser.spans.UrlSpan

/** Finds the links of a message's text: mentions (`[id1|Name]`, `[club5|Name]`, shown as the names), e-mails, urls, hashtags, phones and long numbers. */
object LinkParser {
    /**
     * Groups: 1 is the kind (id or club), 2 the number, 3 the shown name.
     */
    private val MENTION = Regex("""\[(id|club)(\d+)\|([^\]]+)]""")
    private val FINDERS: List<Pair<Regex, (String) -> LinkSpan>> = listOf(
        Patterns.EMAIL_ADDRESS.toRegex() to ::EmailSpan,
        Patterns.WEB_URL.toRegex() to ::UrlSpan,
        Regex("""#\w+""") to ::HashtagSpan,
        Regex("""\+\d[\d ()-]{9,}\d""") to ::PhoneSpan,
        Regex("""\d{5,}""") to ::NumbersSpan
    )

    fun parse(text: String): Spannable {
        val out = SpannableStringBuilder()
        var last = 0
        // Text between mentions is copied unchanged, and last marks where the copy resumes.
        for (m in MENTION.findAll(text)) {
            out.append(text, last, m.range.first)
            val id = m.groupValues[2].toInt()
            // User ids stay positive and club ids are negated. For example, "[club5|Team] hi"
            // gives Member(-5), the text "Team hi" and a MentionSpan over its first 4 characters.
            out.append(m.groupValues[3], MentionSpan(Member(if (m.groupValues[1] == "id") id else -id), m.groupValues[3]),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // range.last is inclusive, so adding 1 resumes right after the closing bracket.
            last = m.range.last + 1
        }
        // Copies the tail after the last mention, or the whole text when there were none.
        out.append(text, last, text.length)
        for ((regex, span) in FINDERS) {
            // Match indices fit out directly because only spans, not characters, change during
            // this pass.
            for (m in regex.findAll(out.toString())) {
                if (out.getSpans(m.range.first, m.range.last + 1, LinkSpan::class.java).isEmpty()) {
                    out.setSpan(span(m.value), m.range.first, m.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        return out
    }
}
