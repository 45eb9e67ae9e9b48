/*
 * A text view that sets LinkMovementMethod when it is built, so clickable spans in its text
 * respond to taps instead of only being drawn.
 */
package com.vk.core.view.links

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text whose links (clickable spans) take taps. */
class LinkedTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        movementMethod = LinkMovementMethod.getInstance()
    }
}
