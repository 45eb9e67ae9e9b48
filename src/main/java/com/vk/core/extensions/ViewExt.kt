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
