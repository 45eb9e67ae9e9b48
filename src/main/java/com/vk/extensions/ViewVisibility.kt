package com.vk.extensions

import android.view.View

/** Hides the view, keeping its place (INVISIBLE). */
fun View.invisible() {
    visibility = View.INVISIBLE
}

/** Hides the view (GONE). */
fun View.gone() {
    visibility = View.GONE
}

fun show(view: View) = view.show()

fun hide(view: View) = view.hide()

/** Fades the view out, then hides it (GONE). */
fun hideAnimated(view: View) {
    view.animate().alpha(0f).setDuration(200).withEndAction {
        view.hide()
        view.alpha = 1f
    }.start()
}
