package com.vk.newsfeed.holders

import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.vk.dto.newsfeed.entries.Post
import com.vk.newsfeed.InlineWriteBarHolderCallbackImpl
import com.vk.newsfeed.contracts.EntriesListView
import com.vtosters.lite.R
import com.vtosters.lite.ui.posts.PostDisplayItem

/** The bar under an entry to comment it: it is open while its field has the focus. */
class InlineWriteBarHolder(parent: ViewGroup, private val callback: InlineWriteBarHolderCallbackImpl?) :
    BaseNewsEntryHolder(LinearLayout(parent.context)) {

    private val field = EditText(parent.context)
    private val send = Button(parent.context)

    init {
        val row = itemView as LinearLayout
        // The row takes the focus when the bar closes, so the field does not take it back.
        row.isFocusableInTouchMode = true
        row.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        field.setHint(R.string.comment_hint)
        field.id = R.id.write_bar_field
        row.addView(field, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        send.setText(R.string.comment_send)
        row.addView(send)
    }

    override fun bind(item: PostDisplayItem, view: EntriesListView?, callback: NewsEntryHolderCallback?) {
        super.bind(item, view, callback)
        send.setOnClickListener {
            val text = field.text.toString().trim()
            val post = item.entry as? Post
            if (text.isNotEmpty() && post != null) this.callback?.send(this, post, text)
        }
    }

    fun isOpen(): Boolean = field.hasFocus()

    fun close() = itemView.requestFocus()

    fun clear() = field.setText("")
}
