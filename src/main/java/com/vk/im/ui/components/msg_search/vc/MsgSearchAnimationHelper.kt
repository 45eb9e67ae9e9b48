package com.vk.im.ui.components.msg_search.vc

import android.view.View
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import app.util.idle.IdleTaskHandler
import app.util.idle.IdleTask
import com.vk.core.extensions.resetAnimation
import com.vk.core.util.Screen
import com.vk.extensions.runWhenReady

/**
 * Slides a view in or out. It stays registered with IdleTaskHandler while animating, so isIdle
 * reports busy until the animation ends or finish is called.
 */
internal class MsgSearchAnimationHelper(
    private val view: View,
    private val duration: Long
) : IdleTask {

    var animating : Boolean = false
        private set

    /**
     * animating is cleared before the reset, so if an end action still fires afterwards, the
     * caller's endAction is skipped.
     */
    fun finish() {
        animating = false
        view.resetAnimation()
        view.visibility = View.INVISIBLE
        IdleTaskHandler.unregister(this)
    }

    fun hideAnimated(endAction: (() -> Unit)? = null) {
        IdleTaskHandler.register(this)

        animating = true
        view.alpha = 1f
        view.translationY = 0f
        view.runWhenReady {
            view.animate()
                .alpha(0f)
                .translationY(Screen.dp(48).toFloat())
                .setDuration(duration)
                .setInterpolator(FastOutSlowInInterpolator())
                .withEndAction {
                    // The caller's action runs only if finish did not run during the animation.
                    if (animating) {
                        endAction?.invoke()
                    }
                    // Alpha is restored while the view is invisible, so the view is hidden by
                    // visibility alone. translationY stays at 48dp.
                    view.alpha = 1f
                    view.visibility = View.INVISIBLE
                    animating = false
                    IdleTaskHandler.unregister(this)
                }
                .start()
        }
    }

    fun showAnimated(endAction: (() -> Unit)? = null) {
        IdleTaskHandler.register(this)

        animating = true
        // Starts fully transparent, at 98% scale and 48dp below its place, then rises into
        // position.
        view.alpha = 0f
        view.scaleX = 0.98f
        view.scaleY = 0.98f
        view.translationY = Screen.dp(48).toFloat()
        view.runWhenReady {
            view.animate()
                .alpha(1f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(duration)
                .setInterpolator(FastOutSlowInInterpolator())
                .withEndAction {
                    if (animating) {
                        endAction?.invoke()
                    }
                    view.resetAnimation()
                    animating = false
                    IdleTaskHandler.unregister(this)
                }
                .start()
        }
    }

    override fun isIdle(): Boolean = !animating

    override fun toString(): String  = "MsgSearchAnimationHelper"
}
