/*
 * Shows the music subscription offer, whose page comes from the page view factory. The composite
 * manager picks the form by screen: tablets get an AlertDialog, others a bottom sheet with an
 * added close button. In both, each button first dismisses the dialog and then calls its own
 * handler. The dismiss listener calls onDismiss, so onDismiss follows every way of closing,
 * including back and swipe.
 */
package com.vk.music.notifications

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.vk.core.dialogs.bottomsheet.modal.CustomisableModalBottomSheet
import com.vk.core.dialogs.bottomsheet.modern.impl.CustomisableBottomSheetDialog
import com.vk.core.util.Screen
import com.vk.dto.common.data.Subscription
import com.vk.music.subscription.MusicBuySubscriptionPageViewFactory
import com.vtosters.lite.R
import com.vtosters.lite.VKActivity

/** The subscription offer on a phone: a bottom sheet with the offer and a close button. */
class MusicBuyMusicSubscriptionController(
    private val activity: VKActivity, private val pageViewFactory: MusicBuySubscriptionPageViewFactory,
    private val onDismiss: () -> Unit, private val onSubscribe: (Subscription) -> Unit,
    private val onDecline: View.OnClickListener, private val onClose: View.OnClickListener,
    private val onPageSelected: ViewPager.OnPageChangeListener, private val callbackCloseTablet: CustomisableModalBottomSheet.b
) {
    fun show() {
        val dialog = CustomisableBottomSheetDialog(activity)
        // The factory's view must be a LinearLayout here, or the cast throws, because the close
        // button is added into it.
        val content = pageViewFactory.create(activity, { dialog.dismiss(); onSubscribe(it) },
            View.OnClickListener { dialog.dismiss(); onDecline.onClick(it) }, onPageSelected) as LinearLayout
        val close = Button(activity)
        close.setText(R.string.music_subscription_close)
        close.setOnClickListener { dialog.dismiss(); onClose.onClick(it) }
        // Index 0 puts the close button above the offer.
        content.addView(close, 0)
        dialog.setContentView(content)
        dialog.setOnDismissListener { onDismiss() }
        // Both state changes and slides are forwarded to callbackCloseTablet.a together with the
        // dialog.
        dialog.behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) = callbackCloseTablet.a(dialog, bottomSheet, newState)
            override fun onSlide(bottomSheet: View, slideOffset: Float) = callbackCloseTablet.a(dialog, bottomSheet, slideOffset)
        })
        dialog.show()
    }
}

/** The subscription offer on a tablet: a dialog. */
class MusicBuySubscriptionTabletManager(
    private val pageViewFactory: MusicBuySubscriptionPageViewFactory, private val onDismiss: () -> Unit,
    private val onSubscribe: (Subscription) -> Unit, private val onDecline: View.OnClickListener
) {
    fun show(activity: VKActivity) {
        // Declared before it is assigned because the lambdas below capture it. They run only on a
        // click, after show has returned and set it.
        lateinit var dialog: AlertDialog
        val content = pageViewFactory.create(activity, { dialog.dismiss(); onSubscribe(it) },
            View.OnClickListener { dialog.dismiss(); onDecline.onClick(it) }, null)
        dialog = AlertDialog.Builder(activity).setView(content).setOnDismissListener { onDismiss() }.show()
    }
}

/** Shows the subscription offer in the form the screen takes: the tablet's dialog or the phone's sheet. */
class MusicBuySubscriptionCompositeManager(
    private val callback: MusicBuyMusicSubscriptionController, private val callbackTablet: MusicBuySubscriptionTabletManager
) {
    /**
     * Screen.isTablet alone picks the form. Only the tablet dialog takes the activity; the sheet
     * uses the one it was built with.
     */
    fun a(activity: VKActivity) = if (Screen.isTablet(activity)) callbackTablet.show(activity) else callback.show()
}
