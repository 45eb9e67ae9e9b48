package com.vk.im.ui.formatters.linkparser.spans

import android.text.style.ClickableSpan
import android.view.View
import com.vk.im.engine.models.Member

/** A link found in a message's text ([text] as written); what it offers opens on a long press. */
abstract class LinkSpan(val text: String) : ClickableSpan() {
    override fun onClick(widget: View) {}
}

class UrlSpan(text: String) : LinkSpan(text)

class EmailSpan(text: String) : LinkSpan(text)

class HashtagSpan(text: String) : LinkSpan(text)

class PhoneSpan(text: String) : LinkSpan(text)

/** A long number (a code, an account): it is only copied. */
class NumbersSpan(text: String) : LinkSpan(text)

/** A mention of [member], shown as its name. */
class MentionSpan(val member: Member, text: String) : LinkSpan(text)
