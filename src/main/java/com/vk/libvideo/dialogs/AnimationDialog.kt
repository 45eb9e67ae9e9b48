/*
 * Runs the show and hide transitions of a full-screen video dialog whose video grows out of, and
 * shrinks back to, a source location described by MatrixProvider objects. Each transition
 * registers a one-shot pre-draw listener on the animated view. That listener starts
 * MatrixPositionAnimator instances for the primary and secondary video views, plus a master
 * animator that fades the container's background, volume and video alpha. The animators are stored
 * in the inherited fields primaryAnimator, secondaryAnimator and mainAnimator, and are cleared
 * when they end. Dismissal either closes at once in landscape, animates the video back to its
 * source, or fades out in place. Each path then calls onHideFinished and dismissDialog, and the
 * dismissStarted and landscapeActive flags gate canAnimate.
 */
package com.vk.libvideo.dialogs

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.view.View
import android.view.ViewTreeObserver
import androidx.annotation.CallSuper
import com.vk.core.extensions.isVisible
import com.vk.core.util.ThreadUtils
import com.vk.extensions.hide
import com.vk.extensions.show
import com.vk.libvideo.ui.layout.AbstractSwipeLayout
import com.vk.media.player.video.MatrixPositionAnimator
import com.vk.media.player.video.MatrixProvider
import com.vk.media.player.video.VideoResizer
import kotlin.math.max

/**
 * Subclasses supply fadeViews, and inherit the views, providers and callback from
 * BaseAnimationDialog. landscapeEnabled decides whether a non-portrait orientation switches the
 * dialog into its non-animated mode.
 */
abstract class AnimationDialog(
    activity: Activity,
    callback: AnimationDialogCallback,
    val landscapeEnabled: Boolean,
    theme: Int
) : BaseAnimationDialog(activity, callback, theme) {

    /**
     * True only when landscapeEnabled is set and the orientation is anything other than portrait,
     * including an undefined orientation.
     */
    private var landscapeActive = false
    /**
     * Set by both dismiss paths and never reset, so once closing begins canAnimate stays false for
     * the rest of this dialog's life.
     */
    private var dismissStarted = false

    init {
        // Computed at construction so canAnimate and dismissAnimated see the right mode before any
        // configuration change is forwarded.
        updateOrientation(context.resources.configuration)
    }

    /**
     * The owner must forward this, because a platform Dialog has no configuration callback of its
     * own; otherwise landscapeActive keeps the orientation seen at construction.
     */
    fun onConfigurationChanged(configuration: Configuration) {
        updateOrientation(configuration)
    }

    @CallSuper
    open fun onShowFinished() {
        callback.onDialogShown()
    }

    @CallSuper
    open fun onHideFinished() {
        // Posted to the container's queue so finishHide runs after the current callback, such as
        // an animator end, has returned.
        videoContainer.post { callback.finishHide() }
    }

    open fun onHideStarted() {
        callback.beginHide()
    }

    override fun canAnimate(): Boolean {
        // Other animations are refused while closing, while isAnimating reports true, or in
        // landscape mode.
        return !dismissStarted && !isAnimating && !landscapeActive
    }

    override fun shouldCloseOnBack() = true

    override fun onDismissRequest(view: View?, animationsEnabled: Boolean) {
        dismiss()
    }

    /**
     * In landscape the dialog closes at once. When the callback asks for a dismiss animation and
     * immediate is false, the video animates back to its source, but only if nothing is already
     * animating. Otherwise the dialog fades out. For example, immediate=true in portrait always
     * takes the fade path.
     */
    override fun dismissAnimated(immediate: Boolean) {
        dismissStarted = true
        if (landscapeActive) {
            finishDismiss()
        } else if (callback.shouldAnimateOnDismiss() && !immediate) {
            if (!isAnimating) animateIn()
        } else {
            animateFadeOut()
        }
    }

    override fun dismiss() {
        dismissAnimated(false)
    }

    override fun onShow(dialog: DialogInterface) {
        animateOnShow()
    }

    /**
     * Closes without animation: it marks the dismiss, lets subclasses and the callback finish the
     * hide, then closes the window.
     */
    override fun finishDismiss() {
        dismissStarted = true
        onHideFinished()
        dismissDialog()
    }

    protected fun dismissDialog() {
        // Bypasses this class's dismiss override, which would route back into dismissAnimated.
        super.dismiss()
    }

    /**
     * These views are made transparent at the start of both show and hide, and fade back in over
     * 150 ms only after the show transition ends.
     */
    protected abstract val fadeViews: List<View>

    private fun animateOnShow() {
        prepareAnimation()
        val view = animatedView
        val sourceProvider = primaryProvider
        val secondProvider = secondaryProvider
        // The background starts fully transparent, and OnShowPreDrawListener raises it to 255 as
        // the show progresses.
        videoContainer.backgroundAlpha = 0
        callback.startShow()
        val hasVideo = sourceProvider?.videoView()?.isVisible() ?: false
        // While the source video is visible, the secondary video view stays hidden until the fade
        // views finish fading in.
        if (hasVideo) secondaryProvider?.videoView()?.hide()
        fadeViews.forEach { it.alpha = 0f }
        // Deferring the work to the next pre-draw pass lets layout settle view sizes and positions
        // before the animators read them.
        view.viewTreeObserver.addOnPreDrawListener(OnShowPreDrawListener(this, view, sourceProvider, secondProvider, 255, hasVideo))
    }

    // Moves the video back to its source location, then dismisses the dialog
    private fun animateIn() {
        if (isAnimating) return
        prepareAnimation()
        val view = animatedView
        val sourceProvider = primaryProvider
        val secondProvider = secondaryProvider
        if (primaryProvider?.videoView()?.isVisible() == true) {
            secondaryProvider?.videoView()?.hide()
        }
        fadeViews.forEach { it.alpha = 0f }
        view.clearAnimation()
        view.viewTreeObserver.addOnPreDrawListener(HidePreDrawListener(this, view, sourceProvider, secondProvider))
    }

    private fun animateFadeOut() {
        val view = animatedView
        view.clearAnimation()
        // Fades out in place without moving the video back to its source location.
        view.viewTreeObserver.addOnPreDrawListener(DismissPreDrawListener(this, view))
    }

    // In landscape the dialog is closed without animations
    private fun updateOrientation(configuration: Configuration) {
        landscapeActive = landscapeEnabled && configuration.orientation != Configuration.ORIENTATION_PORTRAIT
    }

    private class HidePreDrawListener(
        private val dialog: AnimationDialog,
        private val view: View,
        private val sourceProvider: MatrixProvider?,
        private val secondProvider: MatrixProvider?
    ) : ViewTreeObserver.OnPreDrawListener {

        override fun onPreDraw(): Boolean {
            // Removing the listener first makes it run once, and returning true lets the current
            // draw continue.
            view.viewTreeObserver.removeOnPreDrawListener(this)
            // Starting values are captured so the fade scales down from whatever state a swipe or
            // an earlier animation left, not from full opacity.
            val savedBgAlpha = dialog.videoContainer.backgroundAlpha
            val savedVolume = dialog.videoContainer.volume
            val savedVideoAlpha = dialog.videoContainer.videoViewsAlpha
            // A provider with zero content width or height is skipped, so no matrix animation runs
            // for it and only the fade below plays.
            if (sourceProvider != null && sourceProvider.contentWidth != 0 && sourceProvider.contentHeight != 0) {
                VideoResizer.applySize(dialog.primaryView, sourceProvider.videoView())
                // The boolean true selects the hide direction; the show listener passes false with
                // otherwise matching arguments.
                val animator = MatrixPositionAnimator(
                    dialog.callback.viewLocation,
                    dialog.callback.fullRect(),
                    dialog.callback.getContentScaleType(),
                    dialog.callback.verticalOffset(),
                    dialog.primaryView,
                    sourceProvider.contentScaleType,
                    0,
                    true,
                    sourceProvider
                )
                // The duration is a fixed 300 ms here even when animations are disabled, unlike
                // the fade animator below and the show path.
                animator.duration = 300
                animator.interpolator = BaseAnimationDialog.interpolator
                animator.start()
                dialog.primaryAnimator = animator
            }
            if (secondProvider != null && secondProvider.contentWidth != 0 && secondProvider.contentHeight != 0) {
                VideoResizer.applySize(dialog.secondaryView, secondProvider.videoView())
                val animator = MatrixPositionAnimator(
                    dialog.callback.viewLocation,
                    dialog.callback.fullRect(),
                    dialog.callback.getContentScaleType(),
                    dialog.callback.verticalOffset(),
                    dialog.secondaryView,
                    secondProvider.contentScaleType,
                    0,
                    true,
                    secondProvider
                )
                animator.duration = 300
                animator.interpolator = BaseAnimationDialog.interpolator
                animator.start()
                dialog.secondaryAnimator = animator
            }
            val alphaAnimator = ValueAnimator.ofFloat(1f, 0f)
            alphaAnimator.duration = if (dialog.animationsEnabled) 300 else 0
            alphaAnimator.interpolator = BaseAnimationDialog.interpolator
            alphaAnimator.addUpdateListener {
                val progress = it.animatedValue as Float
                // The video fades out from its saved alpha in the first half of the hide. For
                // example, progress 0.8 with a saved alpha of 1 gives 0.6. At progress 0.5 or below
                // the video views are fully transparent.
                val videoAlpha = max(0f, progress - 0.5f) * 2f
                dialog.videoContainer.videoViewsAlpha = savedVideoAlpha * videoAlpha
                // Background and volume fall linearly with progress. For example, a saved
                // background alpha of 200 at progress 0.5 gives 100, and a saved volume of 1 gives
                // 0.5.
                dialog.videoContainer.backgroundAlpha = (savedBgAlpha * progress).toInt()
                dialog.videoContainer.volume = savedVolume * progress
            }
            alphaAnimator.addListener(HideAnimatorEndListener(this, savedVideoAlpha, savedBgAlpha, savedVolume))
            alphaAnimator.start()
            dialog.mainAnimator = alphaAnimator
            // Reported after the animators start, so the callback's beginHide runs with
            // mainAnimator already assigned.
            dialog.onHideStarted()
            return true
        }

        private class HideAnimatorEndListener(
            private val owner: HidePreDrawListener,
            savedVideoAlpha: Float,
            savedBgAlpha: Int,
            savedVolume: Float
        ) : AnimatorListenerAdapter() {

            override fun onAnimationEnd(animation: Animator) {
                // Hide bookkeeping runs before the window closes, and the animator fields are
                // cleared afterwards.
                this.owner.dialog.onHideFinished()
                this.owner.dialog.dismissDialog()
                this.owner.dialog.primaryAnimator = null
                this.owner.dialog.secondaryAnimator = null
                this.owner.dialog.mainAnimator = null
            }
        }
    }

    private class DismissPreDrawListener(private val dialog: AnimationDialog, private val view: View) : ViewTreeObserver.OnPreDrawListener {

        override fun onPreDraw(): Boolean {
            view.viewTreeObserver.removeOnPreDrawListener(this)
            view.pivotX = 0f
            view.pivotY = 0f
            val animatorSet = AnimatorSet()
            // The view's alpha and the container's volume, video alpha and background alpha all
            // fall together to zero from their current values, over 300 ms regardless of
            // animationsEnabled.
            animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, View.ALPHA, view.alpha, 0f),
                ObjectAnimator.ofFloat(dialog.videoContainer, AbstractSwipeLayout.VOLUME, dialog.videoContainer.volume, 0f),
                ObjectAnimator.ofFloat(dialog.videoContainer, AbstractSwipeLayout.VIDEO_VIEWS_ALPHA, dialog.videoContainer.videoViewsAlpha, 0f),
                ObjectAnimator.ofInt(dialog.videoContainer, AbstractSwipeLayout.BACKGROUND_ALPHA, dialog.videoContainer.backgroundAlpha, 0)
            )
            animatorSet.addListener(DismissAnimatorEndListener(this))
            animatorSet.duration = 300
            animatorSet.interpolator = BaseAnimationDialog.interpolator
            animatorSet.start()
            // The callback is told directly rather than through onHideStarted, so subclass
            // overrides of onHideStarted do not run on this path.
            dialog.callback.beginHide()
            dialog.mainAnimator = animatorSet
            return true
        }

        private class DismissAnimatorEndListener(private val owner: DismissPreDrawListener) : AnimatorListenerAdapter() {

            override fun onAnimationEnd(animation: Animator) {
                this.owner.dialog.mainAnimator = null
                this.owner.dialog.onHideFinished()
                // The window closes 100 ms after the hide is reported finished, posted through
                // ThreadUtils rather than the view's queue.
                ThreadUtils.postDelayed(Runnable { this.owner.dialog.dismissDialog() }, 100)
            }
        }
    }

    private class OnShowPreDrawListener(
        private val dialog: AnimationDialog,
        private val view: View,
        private val primaryProvider: MatrixProvider?,
        private val secondaryProvider: MatrixProvider?,
        private val mainBgAlpha: Int,
        private val hasVideo: Boolean
    ) : ViewTreeObserver.OnPreDrawListener {

        override fun onPreDraw(): Boolean {
            view.viewTreeObserver.removeOnPreDrawListener(this)
            if (primaryProvider != null && primaryProvider.contentWidth != 0 && primaryProvider.contentHeight != 0) {
                VideoResizer.applySize(dialog.primaryView, primaryProvider.videoView())
                val animator = MatrixPositionAnimator(
                    dialog.callback.viewLocation,
                    dialog.callback.fullRect(),
                    dialog.callback.getContentScaleType(),
                    dialog.callback.verticalOffset(),
                    dialog.primaryView,
                    primaryProvider.contentScaleType,
                    0,
                    false,
                    primaryProvider
                )
                // With animations disabled the duration is 0, so the video jumps straight to its
                // full-screen placement.
                animator.duration = if (dialog.animationsEnabled) 300 else 0
                animator.interpolator = BaseAnimationDialog.interpolator
                animator.start()
                dialog.primaryAnimator = animator
            }
            if (secondaryProvider != null && secondaryProvider.contentWidth != 0 && secondaryProvider.contentHeight != 0) {
                VideoResizer.applySize(dialog.secondaryView, secondaryProvider.videoView())
                val animator = MatrixPositionAnimator(
                    dialog.callback.viewLocation,
                    dialog.callback.fullRect(),
                    dialog.callback.getContentScaleType(),
                    dialog.callback.verticalOffset(),
                    dialog.secondaryView,
                    secondaryProvider.contentScaleType,
                    0,
                    false,
                    secondaryProvider
                )
                animator.duration = if (dialog.animationsEnabled) 300 else 0
                animator.interpolator = BaseAnimationDialog.interpolator
                animator.start()
                dialog.secondaryAnimator = animator
            }
            val alphaAnimator = ValueAnimator.ofFloat(0f, 1f)
            alphaAnimator.duration = if (dialog.animationsEnabled) 300 else 0
            alphaAnimator.interpolator = BaseAnimationDialog.interpolator
            alphaAnimator.addUpdateListener {
                val progress = it.animatedValue as Float
                // mainBgAlpha is 255 from animateOnShow, so progress 0.4 gives a background alpha
                // of 102, while volume rises from 0 to 1 in step.
                dialog.videoContainer.backgroundAlpha = (mainBgAlpha * progress).toInt()
                dialog.videoContainer.volume = progress
            }
            alphaAnimator.addListener(OnShowAnimatorEndListener(this))
            alphaAnimator.start()
            dialog.mainAnimator = alphaAnimator
            return true
        }

        private class OnShowAnimatorEndListener(private val owner: OnShowPreDrawListener) : AnimatorListenerAdapter() {

            override fun onAnimationEnd(animation: Animator) {
                this.owner.dialog.primaryAnimator = null
                this.owner.dialog.secondaryAnimator = null
                this.owner.dialog.mainAnimator = null
                // Final values are set explicitly so the dialog ends fully opaque and at full
                // volume, even after a zero-length or cancelled animation.
                this.owner.dialog.videoContainer.backgroundAlpha = 255
                this.owner.dialog.videoContainer.volume = 1f
                this.owner.dialog.onShowFinished()
                // Each fade view carries its own end action, so with hasVideo the secondary video
                // view is shown once per fade view; with no fade views it stays hidden.
                this.owner.dialog.fadeViews.forEach {
                    it.animate().alpha(1f).setDuration(150).withEndAction {
                        if (this.owner.hasVideo) {
                            this.owner.dialog.secondaryProvider?.videoView()?.show()
                        }
                    }.start()
                }
            }
        }
    }
}
