package com.vk.im.ui.utils.animators

import android.view.View
import android.view.ViewPropertyAnimator

/** Shows and hides a view: at once through [isShown], or animated through [animateShown]. */
abstract class ViewAnimator(protected val view: View) {
    private var shown = view.visibility == View.VISIBLE

    var isShown: Boolean
        get() = shown
        set(value) {
            shown = value
            view.animate().cancel()
            reset()
            view.visibility = if (value) View.VISIBLE else View.GONE
        }

    fun animateShown(show: Boolean) {
        if (show == shown) return
        shown = show
        view.animate().cancel()
        view.visibility = View.VISIBLE
        val animator = start(show)
        if (!show) {
            animator.withEndAction {
                view.visibility = View.GONE
                reset()
            }
        }
    }

    /** Puts the view where the animation starts and animates it to where it ends. */
    protected abstract fun start(show: Boolean): ViewPropertyAnimator

    /** Puts the view back in place. */
    protected abstract fun reset()
}

/** Slides the view in from above its place, and back out. */
class TranslateFromTopViewAnimator(view: View) : ViewAnimator(view) {
    override fun start(show: Boolean): ViewPropertyAnimator {
        if (show) view.translationY = -view.height.toFloat()
        return view.animate().translationY(if (show) 0f else -view.height.toFloat())
    }

    override fun reset() {
        view.translationY = 0f
    }
}

/** Fades the view in and out. */
class AlphaViewAnimator(view: View) : ViewAnimator(view) {
    override fun start(show: Boolean): ViewPropertyAnimator {
        if (show) view.alpha = 0f
        return view.animate().alpha(if (show) 1f else 0f)
    }

    override fun reset() {
        view.alpha = 1f
    }
}
