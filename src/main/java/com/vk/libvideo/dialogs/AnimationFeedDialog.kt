/*
 * Runs the open and close transitions of a full-screen video dialog over its content layout. When
 * the dialog is shown, content becomes visible and the open pass waits for the next pre-draw. It
 * then starts matrix animators for the primary and secondary providers, plus a 0→1 progress
 * animator that fades in the background, video views, overlays and volume. Hide and dismiss
 * requests set the closing flag and then pick a close style: a reverse matrix close with a 1→0
 * fade, a vertical slide or a horizontal slide. Every close style ends by posting onDialogHidden
 * and calling the base dismiss. Subclasses supply the overlay and fade views and the flags that
 * choose the close style.
 */
package com.vk.libvideo.dialogs

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener
import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewTreeObserver

import com.vk.core.extensions.isDisplayed
import com.vk.extensions.gone
import com.vk.extensions.invisible
import com.vk.extensions.visible
import com.vk.libvideo.ui.layout.AbstractSwipeLayout
import com.vk.media.player.video.MatrixPositionAnimator
import com.vk.media.player.video.MatrixProvider
import com.vk.media.player.video.VideoResizer

import kotlin.math.max

abstract class AnimationFeedDialog(activity: Activity, callback: AnimationDialogCallback, theme: Int) :
    BaseAnimationDialog(activity, callback, theme) {
    /**
     * Set by hideWithAnimation and finishImmediately and never cleared here; once true,
     * isDismissable returns false.
     */
    private var closing: Boolean = false

    /**
     * The animated flag is ignored, so this always takes the non-animated hide path, where
     * callback.hasAnimatedView decides between a vertical slide and the deferred choice.
     */
    override fun onDismissRequested(animated: Boolean) {
        hideWithAnimation(null, false)
    }


    init {
        // Kept invisible until onShow, so nothing is drawn before the open pass has set every
        // alpha to zero.
        content.invisible()
        window?.apply {
            // Lay out behind the status and navigation bars
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    override fun onHideRequested(view: View?, animated: Boolean) {
        hideWithAnimation(view, animated)
    }

    /**
     * An outside dismiss is turned into a close transition; the window itself is only removed by
     * dismissDirectly, which calls the base dismiss.
     */
    override fun dismiss() {
        onDismissRequested(false)
    }

    protected abstract fun getOverlayViews(): List<View>
    protected abstract fun getFadeViews(): List<View>
    protected abstract fun onBeforeHide()
    protected abstract fun shouldCloseAnimated(): Boolean
    protected abstract fun shouldSlideOut(): Boolean

    protected fun isClosing(): Boolean = closing

    override fun shouldFillScreen(): Boolean = true

    /**
     * Skips every animation: it marks closing, resets state, queues the hidden callback and
     * removes the window at once.
     */
    override fun finishImmediately() {
        closing = true
        resetState()
        postCallbackUpdate()
        dismissDirectly()
    }

    /**
     * Queues the callback on content's message queue instead of calling it inline, so it runs
     * after the current dismiss call has returned.
     */
    protected open fun postCallbackUpdate() {
        content.post {
            callback.onDialogHidden()
        }
    }

    protected open fun notifyShown() {
        callback.onDialogShown()
    }

    /**
     * Does nothing once the dialog is dismissed. The closing parameter shadows the field, and
     * hideWithAnimation always passes false here.
     */
    protected open fun hideInternal(view: View?, animated: Boolean, closing: Boolean) {
        if (isDismissed) {
            return
        }

        val primaryProvider = primaryProvider()
        // Mirrors animateOpen: if the primary content view is on screen, the secondary one is
        // shown again before the close.
        if (primaryProvider?.getContentView()?.isDisplayed() == true) {
            secondaryProvider()?.let {
                it.getContentView()?.visible()
            }
        }

        // Fade views are set to zero at once, not animated, before the subclass gets onBeforeHide.
        applyViewsAlpha(getFadeViews(), 0f)
        onBeforeHide()
        if (animated) {
            animateSlideOutHorizontal()
        } else if (!callback.hasAnimatedView()) {
            animateSlideOutVertical(view)
        } else {
            val v = getAnimatedView()
            v.clearAnimation()
            // The choice is deferred to the animated view's next pre-draw. The listener removes
            // itself first so it runs once, and returning true lets that frame draw.
            v.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    v.viewTreeObserver.removeOnPreDrawListener(this)
                    if (shouldCloseAnimated()) {
                        animateClose()
                    } else if (shouldSlideOut() || closing) {
                        animateSlideOutVertical(view)
                    } else {
                        animateSlideOutHorizontal()
                    }
                    return true
                }
            })
        }
    }

    private fun applyViewsAlpha(list: List<View>, alpha: Float) {
        list.forEach { it.alpha = alpha }
    }

    /**
     * Scales each value by the 1→0 progress from the values captured when the close began. For
     * example, a starting background alpha of 200 becomes 100 at progress 0.5, and volume falls in
     * the same ratio.
     */
    private class AlphaUpdateListener(
        val animator: ValueAnimator,
        val dialog: AnimationFeedDialog,
        val startAlpha: Float,
        val views: List<View>,
        val backgroundAlpha: Int,
        val startVolume: Float
    ) : AnimatorUpdateListener {
        override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
            val progress: Float = animator.animatedValue as Float
            // Close runs progress from 1 to 0, so overlays fade out only in the first quarter. At
            // progress 0.875, alpha is startAlpha * 0.125 * 4 = half of startAlpha. Below 0.75 it
            // stays at 0. The video fades with the whole close, as it came in with the open.
            val alpha = startAlpha * max(progress - 0.75f, 0f) * 4f
            dialog.applyViewsAlpha(views, alpha)
            dialog.content.setVideoViewsAlpha(progress)
            dialog.content.backgroundAlpha = (backgroundAlpha * progress).toInt()
            dialog.content.volume = startVolume * progress

        }
    }

    /**
     * Runs once on content's first pre-draw, when views have sizes. A provider whose content width
     * or height is zero gets no matrix animator and simply keeps its place.
     */
    private class OpenPreDrawListener(
        val dialog: AnimationFeedDialog,
        val provider: MatrixProvider?,
        val secondProvider: MatrixProvider?,
        val restoreView: Boolean
    ) : ViewTreeObserver.OnPreDrawListener {

        private class ProgressUpdateListener(
            val animator: ValueAnimator,
            val owner: OpenPreDrawListener,
            val views: List<View>
        ) : AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                val progress = animator.animatedValue as Float
                // Overlays stay hidden for the first three quarters of the open, then ramp to 1:
                // progress 0.9 gives 0.15 * 4 = 0.6.
                val listAlpha = max(progress - 0.75f, 0f) * 4f
                owner.dialog.applyViewsAlpha(views, listAlpha)
                // Linear from 0 to 255, truncated by toInt: progress 0.5 gives 127.
                owner.dialog.content.backgroundAlpha = (255 * progress).toInt()
                owner.dialog.content.setVideoViewsAlpha(progress)
                owner.dialog.content.volume = progress
            }
        }

        override fun onPreDraw(): Boolean {
            dialog.content.viewTreeObserver.removeOnPreDrawListener(this)
            if (provider != null && provider.contentWidth != 0 && provider.contentHeight != 0) {
                VideoResizer.adjustAspectRatio(dialog.primaryView, provider.getContentView())
                val animator = MatrixPositionAnimator(
                    dialog.callback.viewLocation,
                    dialog.callback.targetRect,
                    dialog.callback.contentScaleType,
                    dialog.callback.verticalOffset(),
                    dialog.primaryView,
                    provider.contentScaleType,
                    0,
                    false,
                    provider
                )
                // A zero duration is used when the dialog is not animated; the same rule applies
                // to every animator in the open pass.
                animator.duration = if (dialog.isAnimated) 300L else 0L
                animator.interpolator = BaseAnimationDialog.interpolator
                animator.start()
                dialog.setPrimaryAnimator(animator)
            }

            secondProvider?.let {
                if (it.contentWidth != 0 && it.contentHeight != 0) {
                    VideoResizer.adjustAspectRatio(dialog.secondaryView, it.getContentView())
                    val animator = MatrixPositionAnimator(
                        dialog.callback.viewLocation,
                        dialog.callback.targetRect,
                        dialog.callback.contentScaleType,
                        dialog.callback.verticalOffset(),
                        dialog.secondaryView,
                        it.contentScaleType,
                        0,
                        false,
                        it
                    )
                    animator.duration = if (dialog.isAnimated) 300L else 0L
                    animator.interpolator = BaseAnimationDialog.interpolator
                    animator.start()
                    dialog.setSecondaryAnimator(animator)
                }
            }

            val list = dialog.getOverlayViews()

            // Everything starts transparent so the first drawn frame does not show the overlays or
            // background at full strength.
            dialog.applyViewsAlpha(list, 0f)

            dialog.content.backgroundAlpha = 0
            dialog.content.setVideoViewsAlpha(0f)

            val animator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
            // Even with a zero duration, a ValueAnimator still calls onAnimationEnd, so
            // OpenEndListener and notifyShown run in both modes.
            animator.duration = if (dialog.isAnimated) 300L else 0L
            animator.interpolator = BaseAnimationDialog.interpolator
            animator.addUpdateListener(ProgressUpdateListener(animator, this, list))
            animator.addListener(OpenEndListener(this, list))
            animator.start()
            // Stored so that hideWithAnimation ignores hide requests while the open is still
            // running.
            dialog.setAnimator(animator)

            return true
        }

        /**
         * Clears all three animator references and forces background and volume to full, in case
         * the last update fell short of 1. Then it reports the dialog as shown and fades the fade
         * views in over 150 ms. When restoreView is set, each fade's end action hides the
         * secondary content view. This happens once per fade view, and not at all if there are no
         * fade views.
         */
        class OpenEndListener(
            val owner: OpenPreDrawListener,
            val views: List<View>
        ) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                owner.dialog.setPrimaryAnimator(null)
                owner.dialog.setSecondaryAnimator(null)
                owner.dialog.setAnimator(null)

                owner.dialog.content.backgroundAlpha = 255
                owner.dialog.content.volume = 1.0f
                owner.dialog.notifyShown()
                owner.dialog.getFadeViews().forEach { view ->
                    view.animate()
                        .alpha(1f)
                        .setDuration(150)
                        .withEndAction {
                            if (owner.restoreView) {
                                owner.dialog.secondaryProvider()?.let {
                                    it.getContentView()?.let { view -> view.gone() }
                                }
                            }
                        }
                        .start()
                }
            }
        }
    }

    /**
     * restoreView records whether the primary content view was displayed before the open.
     * OpenEndListener uses it to hide the secondary view again after the fade-in.
     */
    private fun animateOpen() {
        resetState()
        callback.resetPosition()
        val provider = primaryProvider()
        val secondProvider = secondaryProvider()
        val restoreView = provider?.getContentView()?.isDisplayed() == true
        if (restoreView) {
            secondaryProvider()?.let {
                it.getContentView()?.visible()
            }
        }
        applyViewsAlpha(getFadeViews(), 0f)
        content.viewTreeObserver.addOnPreDrawListener(
            OpenPreDrawListener(this, provider, secondProvider, restoreView)
        )
    }

    /**
     * Uses the same matrix animators as the open, but with true in place of false and a fixed 300
     * ms whatever isAnimated is. Only the fade animator below honours isAnimated.
     */
    private fun animateClose() {
        val provider = primaryProvider()
        val secondProvider = secondaryProvider()

        callback.prepareAnimation()

        provider?.let {
            if (it.contentWidth != 0 && it.contentHeight != 0) {
                VideoResizer.adjustAspectRatio(primaryView, it.getContentView())
                val animator = MatrixPositionAnimator(
                    callback.viewLocation,
                    callback.targetRect,
                    callback.contentScaleType,
                    callback.verticalOffset(),
                    primaryView,
                    it.contentScaleType,
                    0,
                    true,
                    it
                )
                animator.duration = 300L
                animator.interpolator = interpolator
                animator.start()
                setPrimaryAnimator(animator)
            }
        }

        secondProvider?.let {
            if (it.contentWidth != 0 && it.contentHeight != 0) {
                VideoResizer.adjustAspectRatio(secondaryView, it.getContentView())
                val animator = MatrixPositionAnimator(
                    callback.viewLocation,
                    callback.targetRect,
                    callback.contentScaleType,
                    callback.verticalOffset(),
                    secondaryView,
                    it.contentScaleType,
                    0,
                    true,
                    it
                )
                animator.duration = 300L
                animator.interpolator = interpolator
                animator.start()
                setSecondaryAnimator(animator)
            }
        }

        val list = getOverlayViews()

        // Only the first overlay's alpha is sampled, and every overlay fades from that value; an
        // empty list gives 0.
        val originalControlsAlpha: Float =
            list.firstOrNull()
                ?.alpha
                ?: 0f

        // Background and volume are captured now, so a close started mid-open fades from wherever
        // the open had reached.
        val backgroundAlpha = content.backgroundAlpha
        val originalVolume = content.volume

        val animator: ValueAnimator = ValueAnimator.ofFloat(1f, 0f)
        animator.duration = if (isAnimated) 300L else 0L
        animator.interpolator = interpolator
        animator.addUpdateListener(
            AlphaUpdateListener(
                animator, this, originalControlsAlpha,
                list, backgroundAlpha, originalVolume
            )
        )
        // Queues the hidden callback and removes the window, then drops the references to all
        // three animators.
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                postCallbackUpdate()
                dismissDirectly()
                setPrimaryAnimator(null)
                setSecondaryAnimator(null)
                setAnimator(null)
            }
        })

        animator.start()
        setAnimator(animator)
    }

    /**
     * Moves content right by its own right edge, which carries it off screen, while volume ramps
     * from its current level to 0 over 300 ms. The set is held as the hide animator until it ends.
     */
    private fun animateSlideOutHorizontal() {
        callback.prepareAnimation()

        val animSet = AnimatorSet()
        animSet.playTogether(
            ObjectAnimator.ofFloat(content, View.TRANSLATION_X, content.right.toFloat()),
            ObjectAnimator.ofFloat(content, AbstractSwipeLayout.VOLUME, content.volume, 0f)
        )
        animSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                setHideAnimator(null)
                postCallbackUpdate()
                dismissDirectly()
            }
        })

        animSet.duration = 300L
        animSet.start()
        setHideAnimator(animSet)
    }

    /**
     * closing is set before the running check, so even an ignored request makes isDismissable
     * false. Requests are dropped only while the main open or close fade animator runs.
     */
    private fun hideWithAnimation(view: View?, animated: Boolean) {
        closing = true
        val animator = getAnimator()
        if (animator != null && animator.isRunning()) {
            return
        }
        hideInternal(view, animated, false)
    }

    protected fun dismissDirectly() {
        super.dismiss()
    }

    private fun animateSlideOutVertical(view: View?) {
        // With no view, content moves up by its full bottom. Otherwise the distance is abs(top)
        // minus the view's height: for a top of -200 and a height of 800, that is 200 - 800 =
        // -600, an upward shift of 600 pixels.
        val vt: Float = if (view == null) {
            (-content.bottom).toFloat()
        } else {
            val top: Int = view.top
            (Math.abs(top) - view.getHeight()).toFloat()
        }
        callback.prepareAnimation()

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(
            ObjectAnimator.ofFloat(content, View.TRANSLATION_Y, vt),
            ObjectAnimator.ofFloat(content, AbstractSwipeLayout.VOLUME, content.volume, 0f)
        )
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                setHideAnimator(null)
                postCallbackUpdate()
                dismissDirectly()
            }
        })
        animatorSet.setDuration(300L)
        animatorSet.start()
        setHideAnimator(animatorSet)
    }

    /**
     * False as soon as any close has begun, even before the window is gone.
     */
    override fun isDismissable(): Boolean {
        return !closing && !isDismissed
    }

    /**
     * Content is made visible here, matching the invisible state set in init, and only then does
     * the open pass start.
     */
    override fun onShow(di: DialogInterface?) {
        content.visible()
        animateOpen()
    }
}
