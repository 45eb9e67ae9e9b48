package com.vk.im.ui.utils.mentions

import android.text.Editable
import com.vk.core.util.TextWatcherAdapter
import com.vk.im.engine.models.Member
import com.vk.im.ui.views.RichEditText

/**
 * Watches [editText] for a mention being typed: an `@` at the text's start or after a space, and the word after it
 * up to the cursor. While there is one, [supplier] gets its query; once there is none, a shown supplier is
 * dismissed. [insertMention] puts the picked member in its place, as the API marks mentions (`[id1|Ann] `).
 */
class MentionsManager(private val editText: RichEditText, private val supplier: MentionSuggestionsSupplier) {

    init {
        editText.addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                val at = mentionStart()
                if (at >= 0) {
                    supplier.onQuery(s.substring(at + 1, editText.selectionEnd))
                } else if (supplier.isShown) {
                    supplier.onDismiss()
                }
            }
        })
    }

    /** Where the `@` of the mention being typed is, or -1. */
    private fun mentionStart(): Int {
        val text = editText.text ?: return -1
        val end = editText.selectionEnd
        if (end <= 0) return -1
        val at = text.lastIndexOf('@', end - 1)
        return if (at < 0 || (at > 0 && !text[at - 1].isWhitespace()) || (at + 1 until end).any { text[it].isWhitespace() }) -1 else at
    }

    fun insertMention(member: Member, text: String) {
        val at = mentionStart()
        if (at < 0) return
        val link = if (member.id < 0) "club${-member.id}" else "id${member.id}"
        editText.text!!.replace(at, editText.selectionEnd, "[$link|$text] ")
    }
}
