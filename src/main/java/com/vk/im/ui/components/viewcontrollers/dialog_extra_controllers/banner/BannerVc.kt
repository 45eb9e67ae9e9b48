/*
 * Stacks up to four optional banner sections (pinned message, dialog bar, business notification,
 * audio player) and a separator over one container, and reports the banner height to a delegate.
 * The layout is inflated once at construction and every section starts hidden. A section's
 * component view is created on the first show call, and each section is faded in or out through
 * its own animator. Every created section container shares one layout listener, so any relayout
 * recomputes the height and sends it to the delegate. pause, resume and clearViews pass lifecycle
 * calls to the four components.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_extra_controllers.banner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.annotation.MainThread
import com.vk.core.math.MathExt
import com.vk.core.util.Screen
import com.vk.im.ui.R
import com.vk.im.ui.components.audio_msg_player.AudioMsgPlayerComponent
import com.vk.im.ui.components.dialog_bar.DialogBarComponent
import com.vk.im.ui.components.dialog_business_notify.DialogBusinessNotifyComponent
import com.vk.im.ui.components.dialog_pinned_msg.DialogPinnedMsgComponent
import com.vk.im.ui.utils.animators.AlphaViewAnimator
import com.vk.im.ui.utils.animators.TranslateFromTopViewAnimator
import kotlin.math.max

/**
 * Annotated for the main thread, since it creates, attaches and animates views.
 */
@MainThread
class BannerVc(
    private val pinnedMsgComponent: DialogPinnedMsgComponent,
    barComponent: DialogBarComponent,
    businessNotifyComponent: DialogBusinessNotifyComponent,
    playerComponent: AudioMsgPlayerComponent,
    inflater: LayoutInflater,
    parent: ViewGroup?,
    stub: ViewStub?,
    savedInstanceState: Bundle?
) {
    private val barComponent: DialogBarComponent
    private val businessNotifyComponent: DialogBusinessNotifyComponent
    private val playerComponent: AudioMsgPlayerComponent

    private val container: ViewGroup
    private val pinnedContainerView: ViewGroup
    private val barContainerView: ViewGroup
    private val businessNotifyContainerView: ViewGroup
    private val playerContainerView: ViewGroup
    private val separatorView: View

    /**
     * One instance is registered on each container whose component gets created, so a layout pass
     * in any of them triggers updateContentHeight.
     */
    private val changeListener = LayoutChangeListener()
    /**
     * Optional; while null, height changes are computed and then dropped.
     */
    private var delegate: BannerControllerDelegate? = null

    /**
     * Inflates the shared banner layout through the stub when one is given, which puts the result
     * in the stub's place in the hierarchy. Without a stub it inflates against parent with
     * attachToRoot false, so the caller must attach the view.
     */
    init {
        this.barComponent = barComponent
        this.businessNotifyComponent = businessNotifyComponent
        this.playerComponent = playerComponent

        val v: View
        if (stub == null) {
            v = inflater.inflate(R.layout.vkim_banner_container, parent, false)
        } else {
            stub.layoutInflater = inflater
            stub.setLayoutResource(R.layout.vkim_banner_container)
            v = stub.inflate()
        }
        // The root of the banner layout must be a ViewGroup, or this cast throws.
        this.container = v as ViewGroup
        pinnedContainerView = v.findViewById(R.id.pinned_msg_container)
        barContainerView = v.findViewById(R.id.bar_container)
        businessNotifyContainerView = v.findViewById(R.id.business_notify_container)
        playerContainerView = v.findViewById(R.id.player_container)
        separatorView = v.findViewById(R.id.separator)

        // Everything starts GONE, so nothing shows until a show call creates a section and
        // animates it in.
        pinnedContainerView.visibility = View.GONE
        barContainerView.visibility = View.GONE
        businessNotifyContainerView.visibility = View.GONE
        playerContainerView.visibility = View.GONE
        separatorView.visibility = View.GONE
    }

    /**
     * Lazy, so no animator exists until a section is first touched, after init has assigned the
     * container views.
     */
    private val pinnedAnimator by lazy { TranslateFromTopViewAnimator(pinnedContainerView) }
    private val barAnimator by lazy { TranslateFromTopViewAnimator(barContainerView) }
    private val businessNotifyAnimator by lazy { TranslateFromTopViewAnimator(businessNotifyContainerView) }
    private val playerAnimator by lazy { TranslateFromTopViewAnimator(playerContainerView) }

    private val separatorAnimator by lazy { AlphaViewAnimator(separatorView) }

    /**
     * Only sections whose component was created are touched. Each is hidden without animation, its
     * component released and its container emptied, so a later show call builds the view again.
     */
    fun clearViews() {
        if (pinnedMsgComponent.isCreated) {
            pinnedAnimator.isShown = false
            pinnedMsgComponent.release()
            pinnedContainerView.removeAllViews()
        }
        if (barComponent.isCreated) {
            barAnimator.isShown = false
            barComponent.release()
            barContainerView.removeAllViews()
        }
        if (businessNotifyComponent.isCreated) {
            businessNotifyAnimator.isShown = false
            businessNotifyComponent.release()
            businessNotifyContainerView.removeAllViews()
        }
        if (playerComponent.isCreated) {
            playerAnimator.isShown = false
            playerComponent.release()
            playerContainerView.removeAllViews()
        }
    }


    fun setDelegate(delegate: BannerControllerDelegate?) {
        this.delegate = delegate
    }

    /**
     * Sets the state directly without animating, and does nothing before showBar has created the
     * bar; setBusinessNotifyVisible, setPinnedVisible and setPlayerVisible follow the same rule.
     */
    fun setBarVisible(visible: Boolean) {
        if (barComponent.isCreated) {
            barAnimator.isShown = visible
        }
    }

    fun resume() {
        pinnedMsgComponent.resume()
        barComponent.resume()
        businessNotifyComponent.resume()
        playerComponent.resume()
    }

    fun setBusinessNotifyVisible(visible: Boolean) {
        if (businessNotifyComponent.isCreated) {
            businessNotifyAnimator.isShown = visible
        }
    }

    fun pause() {
        pinnedMsgComponent.pause()
        barComponent.pause()
        businessNotifyComponent.pause()
        playerComponent.pause()
    }

    fun setPinnedVisible(visible: Boolean) {
        if (pinnedMsgComponent.isCreated) {
            pinnedAnimator.isShown = visible
        }
    }

    fun setPlayerVisible(isVisible: Boolean) {
        if (playerComponent.isCreated) {
            playerAnimator.isShown = isVisible
        }
    }

    /**
     * Unlike the section setters this has no created check, because the separator is part of the
     * inflated layout.
     */
    fun setSeparatorVisible(visible: Boolean) {
        separatorAnimator.isShown = visible
    }

    /**
     * On the first call the bar view is built, the height listener is attached and the animator is
     * forced hidden, so animateShown(true) starts from the hidden state. Later calls only animate.
     * showBusinessNotify, showPinned and showPlayer repeat this pattern for their own containers.
     */
    fun showBar(show: Boolean) {
        if (!barComponent.isCreated) {
            val barView = barComponent.createView(barContainerView, null)
            barContainerView.addOnLayoutChangeListener(changeListener)
            barContainerView.addView(barView)
            barAnimator.isShown = false
        }
        barAnimator.animateShown(show)
    }

    fun showBusinessNotify(show: Boolean) {
        if (!businessNotifyComponent.isCreated) {
            val businessView = businessNotifyComponent.createView(businessNotifyContainerView, null)
            businessNotifyContainerView.addOnLayoutChangeListener(changeListener)
            businessNotifyContainerView.addView(businessView)
            businessNotifyAnimator.isShown = false
        }
        businessNotifyAnimator.animateShown(show)
    }

    fun showPinned(show: Boolean) {
        if (!pinnedMsgComponent.isCreated) {
            val pinnedMsgView = pinnedMsgComponent.createView(pinnedContainerView, null)
            pinnedContainerView.addOnLayoutChangeListener(changeListener)
            pinnedContainerView.addView(pinnedMsgView)
            pinnedAnimator.isShown = false
        }
        pinnedAnimator.animateShown(show)
    }

    fun showPlayer(show: Boolean) {
        if (!playerComponent.isCreated) {
            val playerView = playerComponent.createView(playerContainerView, null)
            playerContainerView.addOnLayoutChangeListener(changeListener)
            playerContainerView.addView(playerView)
            playerAnimator.isShown = false
        }
        playerAnimator.animateShown(show)
    }

    fun showSeparator(show: Boolean) {
        separatorAnimator.animateShown(show)
    }

    /**
     * Each section counts only while its animator reports shown, as its measured height minus its
     * bottom padding, clamped at zero. For example, a pinned container measured at 120 px with 8
     * px bottom padding counts as 112, and one with 10 px height and 16 px padding counts as 0. A
     * hidden section counts as 0.
     */
    private fun updateContentHeight() {
        val pinnedHeight = if (pinnedAnimator.isShown) max(
            0,
            pinnedContainerView.measuredHeight - pinnedContainerView.paddingBottom
        ) else 0
        val barHeight =
            if (barAnimator.isShown) max(0, barContainerView.measuredHeight - barContainerView.paddingBottom) else 0
        val businessNotifyHeight =
            if (businessNotifyAnimator.isShown) max(
                0,
                businessNotifyContainerView.measuredHeight - businessNotifyContainerView.paddingBottom
            ) else 0
        val playerHeight = if (playerAnimator.isShown) max(
            0,
            playerContainerView.measuredHeight - playerContainerView.paddingBottom
        ) else 0
        // Screen.dp(4) is converted to pixels and added to the MathExt.max result of the four
        // section heights before the total is passed to the delegate.
        val dividerHeight = Screen.dp(4)
        delegate?.onBannerHeightChanged(
            MathExt.max(
                pinnedHeight,
                barHeight,
                businessNotifyHeight,
                playerHeight
            ) + dividerHeight
        )
    }

    /**
     * Ignores the changed bounds and always recomputes the height from the current shown states
     * and measurements.
     */
    private inner class LayoutChangeListener : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            updateContentHeight()
        }
    }
}
