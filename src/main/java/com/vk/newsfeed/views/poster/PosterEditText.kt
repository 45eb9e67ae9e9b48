/*
 * Fits the text to the poster by shrinking its size one pixel at a time, from the poster's largest
 * size down, until the whole text, measured as one line, fits within the available width times the
 * allowed line count, or the smallest size is reached. It refits whenever the constants, the width
 * or the text change. It does nothing until both the constants and a positive width have been set.
 * Cursor and selection moves are passed on to the listener.
 */
package com.vk.newsfeed.views.poster

import android.content.Context
import android.graphics.Paint
import android.text.InputFilter
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatEditText
import com.vk.dto.newsfeed.entries.Poster

/** A poster's text: its size falls as it grows, so that it fits the lines and the width the poster has. */
class PosterEditText(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    /** Hears the cursor or the selection move. */
    interface SelectionChangeListener {
        fun onSelectionChanged(start: Int, end: Int) {
        }
    }

    private var selectionChangeListener: SelectionChangeListener? = null
    private var constants: Poster.Constants? = null
    private var availableWidth = 0

    fun setSelectionChangeListener(listener: SelectionChangeListener?) {
        selectionChangeListener = listener
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        selectionChangeListener?.onSelectionChanged(selStart, selEnd)
    }

    fun setConstants(constants: Poster.Constants) {
        this.constants = constants
        // Assigning the array replaces any input filters already on the view, leaving only the cap
        // of maxLength characters.
        filters = arrayOf(InputFilter.LengthFilter(constants.maxLength))
        maxLines = constants.maxLines
        fitText()
    }

    /** The text has [width] pixels across. */
    fun setAvailableWidth(width: Int) {
        availableWidth = width
        fitText()
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        fitText()
    }

    private fun fitText() {
        val constants = constants ?: return
        if (availableWidth <= 0) return
        // Trial sizes are set on a copy of the view's paint, so the paint the view draws with
        // keeps its size until setTextSize.
        val measure = Paint(paint)
        val text = text?.toString().orEmpty()
        var size = constants.maxTextSize
        // The whole text is measured as one line against width times lines. With a width of 300
        // and 3 lines the limit is 900, and the loop stops at the first size whose measure is 900
        // or less. It never goes below minTextSize, even if the text still overflows there.
        while (size > constants.minTextSize && measure.apply { textSize = size.toFloat() }.measureText(text) > availableWidth * constants.maxLines) {
            size--
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
    }
}
