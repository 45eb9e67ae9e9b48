package com.vk.extensions

import android.view.View
import android.widget.ImageView
import com.vk.core.ui.TalkBackDrawable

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
