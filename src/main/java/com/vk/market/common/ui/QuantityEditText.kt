package com.vk.market.common.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import java.math.BigInteger

/** A field for a number of items, shown with a postfix after it ("3 pcs."). */
class QuantityEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    private var postfix: String? = null

    fun setQuantityPostfix(postfix: String?) {
        this.postfix = postfix
    }

    /** Shows the number [text] followed by the postfix, the cursor after the number. */
    fun setTextQuantified(text: String) {
        setText(if (postfix.isNullOrEmpty()) text else "$text $postfix")
        setSelection(text.length)
    }

    /** The number the field starts with; null when it starts with none. */
    fun getValue(): BigInteger? = getText()?.takeWhile { it.isDigit() }?.toString()?.toBigIntegerOrNull()
}
