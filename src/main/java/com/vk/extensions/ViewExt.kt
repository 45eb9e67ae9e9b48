package com.vk.extensions

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import com.vk.core.ui.TalkBackDrawable
import androidx.annotation.ColorInt
import com.vk.core.util.resolveColor

/** Shows the view (VISIBLE). */
fun View.show() {
    visibility = View.VISIBLE
}

/** Hides the view (GONE). */
fun View.hide() {
    visibility = View.GONE
}

/** Shows the view when [visible], else hides it (GONE). */
fun View.setVisible(visible: Boolean = true) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.visible(visible: Boolean = true) = setVisible(visible)

/** Whether the view is VISIBLE. */
val View.isVisible: Boolean
    @JvmName("isVisibleProperty") get() = visibility == View.VISIBLE

fun View.isVisible(): Boolean = visibility == View.VISIBLE

/** Runs [action] with the view on each click. */
fun View.onClick(action: (View) -> Unit) {
    setOnClickListener { action(it) }
}

/** Runs [action] with the view on each long click; it tells whether the click was consumed. */
fun View.onLongClick(action: (View) -> Boolean) {
    setOnLongClickListener { action(it) }
}

/** Sets the gravity of the view in its parent (a FrameLayout or a LinearLayout). */
fun View.setLayoutGravity(gravity: Int) {
    when (val params = layoutParams) {
        is android.widget.FrameLayout.LayoutParams -> params.gravity = gravity
        is android.widget.LinearLayout.LayoutParams -> params.gravity = gravity
    }
    requestLayout()
}

/** The view with [id] below this one, or null. */
fun <T : View> View.findViewOrNull(id: Int): T? = findViewById(id)

/** Finds the child [id] and runs [action] with it on each click. */
fun <T : View> View.findViewWithOnClick(id: Int, action: (View) -> Unit): T {
    val view = findViewById<T>(id)
    view.onClick(action)
    return view
}

/** Runs [action] with the view, its new width and height whenever its size changes. */
fun View.onSizeChanged(action: (View, Int, Int) -> Unit) {
    addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            action(view, right - left, bottom - top)
        }
    }
}

/** The view with [id] below this one. */
fun <T : View> View.findView(id: Int): T = findViewById(id)

/** Shows [drawable]'s icon, its description read out for the image. */
fun ImageView.setTalkBackDrawable(drawable: TalkBackDrawable) {
    setImageResource(drawable.icon)
    contentDescription = context.getString(drawable.description)
}

fun View.setOnClick(action: (View) -> Unit) = onClick(action)

fun View.setGone() = hide()

fun View.setInvisible() {
    visibility = View.INVISIBLE
}

fun ImageView.setTint(@ColorInt color: Int) {
    imageTintList = ColorStateList.valueOf(color)
}

/** Runs [action] once the view is laid out (at once if it is). */
fun View.runWhenReady(action: () -> Unit) {
    if (isLaidOut) action() else post(action)
}

/** Colours the text with the colour that the theme gives the attribute [attr]. */
fun android.widget.TextView.setTextColorAttr(attr: Int) = setTextColor(context.resolveColor(attr))
