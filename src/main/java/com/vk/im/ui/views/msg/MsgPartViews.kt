/*
 * Builds message part views in code. The base is a vertical stack of title, subtitle and time
 * rows. Subclasses add an image card or an icon to it, and two text views show an expired story or
 * a body followed by its time. Subclasses insert their views at fixed child indices around the
 * three base rows.
 */
package com.vk.im.ui.views.msg

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.vk.extensions.setVisible
import com.vk.im.engine.models.ImageList
import com.vk.im.ui.views.FrescoImageView

/** A part that shows its message's time. */
interface WithTime {
    fun setTimeText(text: CharSequence)
}

/** A part of rows of text (a title, a subtitle) and the time, one under the other. */
open class MsgPartRowsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), WithTime {
    protected val titleView = TextView(context)
    protected val subtitleView = TextView(context)
    protected val timeView = TextView(context).apply { gravity = Gravity.END; textSize = 12f }

    init {
        orientation = VERTICAL
        // The child order is title 0, subtitle 1, time 2, and subclasses insert views by these
        // indices.
        listOf(titleView, subtitleView, timeView).forEach { addView(it) }
    }

    fun setTitleText(text: CharSequence?, maxLines: Int = 2) = setRow(titleView, text, maxLines)

    fun setSubtitleText(text: CharSequence?, maxLines: Int = 1) = setRow(subtitleView, text, maxLines)

    private fun setRow(view: TextView, text: CharSequence?, maxLines: Int) {
        view.text = text
        view.maxLines = maxLines
        // A null or empty text hides the row.
        view.setVisible(!text.isNullOrEmpty())
    }

    override fun setTimeText(text: CharSequence) {
        timeView.text = text
    }

    /**
     * text colours the title, and secondary colours the subtitle and time.
     */
    open fun setColors(text: Int, secondary: Int) {
        titleView.setTextColor(text)
        subtitleView.setTextColor(secondary)
        timeView.setTextColor(secondary)
    }
}

/** A card: an image over the rows, a caption and a button. */
class MsgPartSnippetView(context: Context, attrs: AttributeSet?) : MsgPartRowsView(context, attrs) {
    val imageView = FrescoImageView(context, null).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val overlayView = ImageView(context)
    private val captionView = TextView(context)
    private val buttonView = TextView(context)

    init {
        addView(android.widget.FrameLayout(context).apply {
            // -1 is MATCH_PARENT: the image and overlay fill the frame, and the overlay is drawn
            // on top because it is added later.
            addView(imageView, -1, -1)
            addView(overlayView, -1, -1)
        }, 0, LayoutParams(-1, resources.getDimensionPixelSize(com.vk.im.ui.R.dimen.vkim_msg_part_image_height)))
        // From [frame, title, subtitle, time], the caption at 3 and the button at 4 give [frame,
        // title, subtitle, caption, button, time].
        addView(captionView, 3)
        addView(buttonView, 4)
    }

    /** Shows [images] (the [localImage] file first, while it uploads). */
    fun setImage(localImage: String?, images: ImageList) {
        // Each call starts a load, so the second, with the local file if there is one, replaces
        // the first.
        imageView.setRemoteImage(images)
        imageView.setLocalImage(localImage)
    }

    fun setImagePlaceholder(drawable: Drawable) = imageView.setPlaceholder(drawable)

    fun setImageOverlay(drawable: Drawable?) = overlayView.setImageDrawable(drawable)

    fun setButtonText(text: String) {
        buttonView.text = text
    }

    fun setCaptionText(text: String) {
        captionView.text = text
    }

    override fun setColors(text: Int, secondary: Int) {
        super.setColors(text, secondary)
        captionView.setTextColor(secondary)
    }
}

/** An icon over the rows. */
class MsgPartIconTwoRowView(context: Context, attrs: AttributeSet?) : MsgPartRowsView(context, attrs) {
    val iconView = ImageView(context)

    init {
        // Index 0 puts the icon above the title.
        addView(iconView, 0)
    }

    fun setIcon(drawable: Drawable) = iconView.setImageDrawable(drawable)
}

/** The text of a story that can't be seen, after its icon. */
class MsgPartExpiredStorySnippet(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    /**
     * The start side puts the icon on the right in right-to-left layouts.
     */
    fun setIcon(drawable: Drawable) = setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)

    fun setIconTint(color: Int) {
        compoundDrawableTintList = ColorStateList.valueOf(color)
    }

    fun alignToStart() {
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
    }

    fun alignToEnd() {
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
    }
}

/** A message's text ([setBody]) followed by its time, in the time's colour. */
class MsgPartTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs), WithTime {
    /**
     * A time colour of 0 means the current text colour is used.
     */
    private var body: CharSequence = ""
    private var time: CharSequence = ""
    private var timeColor = 0

    fun setBody(text: CharSequence) {
        body = text
        show()
    }

    override fun setTimeText(text: CharSequence) {
        time = text
        show()
    }

    fun setTimeTextColor(color: Int) {
        timeColor = color
        show()
    }

    /**
     * The whole text is rebuilt whenever the body, time or time colour changes.
     */
    private fun show() {
        val text = SpannableStringBuilder(body)
        // Body "Hi" and time "12:30" give "Hi  12:30", with the span only over "12:30".
        if (body.isNotEmpty()) text.append("  ")
        // currentTextColor is read now, so a later setTextColor recolours the time only at the
        // next show.
        text.append(time, ForegroundColorSpan(if (timeColor != 0) timeColor else currentTextColor), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        setText(text)
    }
}
