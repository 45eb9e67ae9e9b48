package com.vk.core.extensions

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import com.vk.core.util.Screen

/** Whether the view is VISIBLE. */
fun View.isVisible(): Boolean = visibility == View.VISIBLE

/** Runs [action] with the view on each click. */
fun View.onClick(action: (View) -> Unit) {
    setOnClickListener { action(it) }
}

fun View.setOnClick(action: (View) -> Unit) = onClick(action)

/** Whether the view is shown: attached, and it and its parents VISIBLE. */
fun View.isDisplayed(): Boolean = isShown

fun View.setPaddingBottom(bottom: Int) {
    setPadding(paddingLeft, paddingTop, paddingRight, bottom)
}

/** [this] density-independent pixels in pixels. */
val Int.dp: Int
    get() = Screen.dp(this)

val Float.dp: Int
    get() = Screen.dp(this)

/** Sets [drawable] at the start of the text. */
fun TextView.setCompoundDrawable(drawable: Drawable?) = setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)

/** Moves the content down by [offset] (the top padding). */
fun View.setPaddingOffset(offset: Int) {
    setPadding(paddingLeft, offset, paddingRight, paddingBottom)
}

/** Whether there is text other than blanks. */
fun CharSequence?.hasText(): Boolean = !isNullOrBlank()

/** Stops the view's animation and puts it back in place: opaque, unscaled, unmoved. */
fun View.resetAnimation() {
    animate().cancel()
    alpha = 1f
    scaleX = 1f
    scaleY = 1f
    translationY = 0f
}
