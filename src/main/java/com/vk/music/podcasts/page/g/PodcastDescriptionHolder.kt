/*
 * Shows a podcast description in its short form and expands it to the full text when the expand
 * span inside the short text is tapped. bindText picks the short or the full text from the
 * `expanded` flag and stores the full text in the text view's tag. The click listener reads the
 * full text back from the tag, measures its height and animates the container from the old height
 * to the new one. After a tap, `expanded` stays true, so later binds show the full text at once.
 */
package com.vk.music.podcasts.page.g

import android.animation.ValueAnimator
import android.text.Spannable
import android.view.View
import android.view.ViewGroup
import com.vk.common.links.ParsedText
import com.vk.core.view.links.LinkedTextView
import com.vk.extensions.findView
import com.vk.extensions.setVisible
import com.vk.medianative.R
import com.vtosters.lite.ExpandTextSpan

class PodcastDescriptionHolder(parent: ViewGroup) : PodcastPageRecyclerHolder<ParsedText>(2131559309, parent) {

    private val container = itemView.findView<ViewGroup>(R.id.container)
    private val textView: LinkedTextView = itemView.findView(R.id.text)
    /**
     * Set only by the click listener and never reset, so a holder stays expanded across rebinds.
     */
    private var expanded = false

    fun bindText(item: ParsedText) {
        // The expand animation leaves the container at a fixed pixel height, so each bind restores
        // WRAP_CONTENT before setting new text.
        container.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        textView.apply {
            val expandedText: CharSequence? = item.fullText
            val toShow: CharSequence? = if (!expanded) item.shortText else expandedText
            text = toShow
            contentDescription = item.accessibilityText
            // Kept in the view's tag so the click listener can fetch the full text without holding
            // the item.
            storeFullText(this, expandedText)
            setVisible(true)

            // Only the first ExpandTextSpan gets the listener; plain text, or text with no such
            // span, offers no way to expand.
            if (toShow is Spannable) {
                toShow.getSpans(0, toShow.length, ExpandTextSpan::class.java).firstOrNull()
                        ?.setOnClickListener(clickListener)
            }
        }
    }

    override fun bind(item: ParsedText) {
        bindText(item)
    }

    private fun LinkedTextView.readFullText(): CharSequence? {
        return tag as? CharSequence
    }

    private fun storeFullText(view: LinkedTextView, text: CharSequence?) {
        view.tag = text
    }

    // Expands the text with a height animation from the collapsed size to the measured full size
    private val clickListener = View.OnClickListener {
        textView.readFullText()?.let { text ->
            val oldHeight = textView.height
            // Pins the container at its current height before the text swap, so the longer text
            // does not jump in before the animation grows it.
            container.layoutParams?.height = oldHeight
            textView.text = text
            // Width is capped at the container's width and height is unbounded, so measuredHeight
            // is the wrapped full text's natural height.
            textView.measure(View.MeasureSpec.makeMeasureSpec(container.width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            // For example, from 120 px to 300 px over 250 ms, with the container re-laid out on
            // every frame.
            val animator = ValueAnimator.ofInt(oldHeight, textView.measuredHeight)
            animator.addUpdateListener {
                container.layoutParams?.height = (it.animatedValue as Int)
                container.requestLayout()
            }
            animator.duration = 250
            animator.start()
            expanded = true
        }
    }

}
