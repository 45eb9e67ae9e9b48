/*
 * Shows music restriction and subscription popups through InAppNotificationManager, built on the
 * activity that AppStateTracker reports at call time. Track restrictions are fetched from the
 * server, with a default popup when the request fails. Background-playback popups take their
 * buttons from a feature flag. Device-restriction popups wait in one pending slot while
 * AppStateTracker.k.b() is true and appear on a later flush call with null. The buy-subscription
 * sheet is built later on the main looper, its phone and tablet callbacks report each choice to
 * the shared statsTracker, and a successful purchase ends in the bought confirmation popup.
 */
package com.vk.music.notifications.restriction

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.vk.api.audio.AudioGetRestrictionPopup
import com.vk.common.AppStateTracker
import com.vk.common.links.LinkProcessor
import com.vk.core.dialogs.bottomsheet.modal.CustomisableModalBottomSheet
import com.vk.core.dialogs.bottomsheet.modern.impl.CustomisableBottomSheetDialog
import com.vk.dto.common.data.Subscription
import com.vk.dto.music.MusicDynamicRestriction
import com.vk.dto.music.MusicTrack
import com.vk.music.common.MusicPlaybackLaunchContext
import com.vk.music.logger.MusicLogger
import com.vk.music.notifications.MusicBuyMusicSubscriptionController
import com.vk.music.notifications.MusicBuySubscriptionCompositeManager
import com.vk.music.notifications.MusicBuySubscriptionTabletManager
import com.vk.music.notifications.inapp.InAppNotificationManager
import com.vk.music.notifications.restriction.popup.MusicDynamicPopupButton
import com.vk.music.notifications.restriction.popup.MusicDynamicRestrictionPopup
import com.vk.music.notifications.restriction.popup.MusicSubscriptionsWasBoughtPopup
import com.vk.music.restriction.MusicRestrictionManager
import com.vk.music.stats.MusicStatsTracker
import com.vk.music.subscription.MusicBuySubscriptionPageViewFactory
import com.vk.toggle.FeatureManager
import com.vk.toggle.Features
import com.vtosters.lite.R
import com.vtosters.lite.VKActivity
import com.vtosters.lite.data.PurchasesManager
import com.vtosters.lite.fragments.money.r.BuyMusicSubscriptionHelper
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

/**
 * Every user action in the popups and the purchase sheet is reported through the single
 * statsTracker passed in here.
 */
class MusicRestrictionManagerImpl(private val statsTracker: MusicStatsTracker) :
		MusicRestrictionManager {
	/**
	 * Bound to the main looper, so the runnable posted by showBuyMusicSubscription runs on the UI
	 * thread, whatever thread made the call.
	 */
	private val handler = Handler(Looper.getMainLooper())
	private var disposable: Disposable? = null
	/**
	 * Holds at most one device name: a newer deferred name replaces an older one, and
	 * flushPendingDeviceName empties it.
	 */
	private var pendingDeviceName: String? = null

	private var restrictionShown = false

	/**
	 * Maps the restriction's icon, title and text onto a popup with a single primary button, and
	 * passes the optional dismiss listener to InAppNotificationManager.
	 */
	override fun showRestrictionPopup(
			restriction: MusicDynamicRestriction,
			listener: DialogInterface.OnDismissListener?
	) {
		MusicLogger.debug(restriction)

		val primary = MusicDynamicPopupButton(
				restriction.t1(),
				restriction.v1()
		)

		InAppNotificationManager.a(
				MusicDynamicRestrictionPopup.I.a(
						iconUrl = restriction.x1(),
						title = restriction.getTitle(),
						text = restriction.w1(),
						primary = primary
				), listener
		)
	}

	override fun showTrackRestriction(track: MusicTrack) {
		// Tracks that are not restricted produce no popup and no request.
		if (!track.isRestricted) return

		MusicLogger.debug()
		// The request is keyed by the track's A1() and P values. Success shows the server-built
		// popup, while any error falls back to showDefaultRestriction, so a notice still appears,
		// and then the error is logged.
		AudioGetRestrictionPopup(track.A1(), track.P).toUiObservable()
				.subscribe(
						Consumer { restriction ->
							disposable = null
							showRestrictionPopup(restriction)
						},
						Consumer { e ->
							disposable = null
							showDefaultRestriction()
							MusicLogger.error(e)
						}
				)
	}

	override fun showBackgroundRestriction(refer: MusicPlaybackLaunchContext) {
		// Without a current activity the popup has nothing to attach to, so the call is dropped
		// silently.
		val activity = AppStateTracker.k.a() ?: return
		// With the flag on, the popup gets two buttons and the newer title. With it off, it shows
		// only a primary button with the alternate strings.
		if (FeatureManager.b(Features.Type.FEATURE_MUSIC_SUBS_PUSH)) {
			val primary = MusicDynamicPopupButton(
					activity.getString(R.string.vk_music_restriction_popup_background_primary)
			) {
				// The literal "background" is passed as the deviceName argument, so the sheet's
				// stats are keyed by it.
				showBuyMusicSubscription(
						"background",
						refer
				)
			}

			val secondary = MusicDynamicPopupButton(
					activity.getString(R.string.vk_music_restriction_popup_background_secondary)
			) {
				// The secondary tap is counted before the link opens in the current activity.
				statsTracker.a()
				LinkProcessor.p.a(activity, "https://music-info.example/link")
			}

			InAppNotificationManager.a(
					activity = activity,
					item = MusicDynamicRestrictionPopup.I.a(
							iconResId = R.drawable.logo_vk_80,
							title = activity.getString(R.string.music_new_pause_alert_title),
							text = activity.getString(R.string.vk_music_restriction_popup_background_subtitle),
							primary = primary,
							secondary = secondary
					)
			)

		} else {
			val primary = MusicDynamicPopupButton(
					activity.getString(R.string.vk_music_restriction_popup_background_primary_vkme)
			) {
				showBuyMusicSubscription(
						"background",
						refer
				)
			}

			InAppNotificationManager.a(
					activity = activity,
					item = MusicDynamicRestrictionPopup.I.a(
							iconResId = R.drawable.logo_vk_80,
							title = activity.getString(R.string.music_pause_alert_title),
							text = activity.getString(R.string.vk_music_restriction_popup_background_subtitle_vkme),
							primary = primary
					)
			)
		}
	}

	/**
	 * The stored name is cleared and then shown once, or kept again while the app is still in the
	 * background.
	 */
	private fun flushPendingDeviceName() {
		val name = pendingDeviceName
		// The slot is cleared before the call, so a name that showDeviceRestriction stores again
		// is not wiped afterwards.
		pendingDeviceName = null
		name?.also { showDeviceRestriction(it) }
	}

	override fun showDeviceRestriction(deviceName: String?) {
		// A null name is the flush signal. It shows the name deferred earlier, or nothing if none
		// was stored.
		deviceName ?: run {
			flushPendingDeviceName()
			return
		}

		// While AppStateTracker.k.b() is true, no popup is shown. The name waits in
		// pendingDeviceName until a call with null.
		if (AppStateTracker.k.b()) {
			pendingDeviceName = deviceName
			return
		}

		val activity = AppStateTracker.k.a() ?: return
		MusicLogger.debug("deviceName=", deviceName)
		// The primary button carries an empty action.
		val primary = MusicDynamicPopupButton(
				activity.getString(R.string.vk_music_restriction_popup_remote_primary),
				null,
				{}
		)
		InAppNotificationManager.a(
				activity,
				MusicDynamicRestrictionPopup.I.a(
						iconResId = R.drawable.logo_vk_80,
						title = activity.getString(R.string.music_restriction_alert_title),
						text = activity.getString(
								R.string.vk_music_restriction_popup_remote_subtitle,
								deviceName
						),
						primary = primary,
						iconTintResId = R.color.restriction_popup_icon_background
				)
		)
	}

	/**
	 * Builds the purchase sheet 150 ms later on the main thread. The activity is looked up only
	 * when the runnable runs, and the sheet is skipped if there is none or it is not a VKActivity.
	 */
	override fun showBuyMusicSubscription(
			deviceName: String,
			launchContext: MusicPlaybackLaunchContext
	) {
		val runnable = object : Runnable {
			override fun run() {
				val activity = AppStateTracker.k.a() ?: return
				MusicLogger.debug()
				val vKActivity = activity as? VKActivity ?: return
				// One page factory and one onDismiss are shared by the phone controller and the
				// tablet manager, so both variants build the same pages.
				val pageFactory = MusicBuySubscriptionPageViewFactory(deviceName)
				// The opening is counted together with the launch context before the sheet is
				// shown.
				statsTracker.a(deviceName, launchContext)
				val onDismiss = {}
				MusicBuySubscriptionCompositeManager(
						callback = MusicBuyMusicSubscriptionController(
								activity = vKActivity,
								pageViewFactory = pageFactory,
								onDismiss = onDismiss,
								onSubscribe = { subscription ->
									statsTracker.b(deviceName, "buy")
									BuyMusicSubscriptionHelper().a(
											vKActivity,
											subscription,
											object :
													PurchasesManager.o<Subscription> {
												// Purchase outcome b is recorded as "unknown" and
												// shows no popup. Outcome a records "success" and
												// then shows the bought confirmation.
												override fun b(subscription: Subscription) {
													statsTracker.a(deviceName, "unknown")
												}

												override fun a(subscription: Subscription) {
													statsTracker.a(deviceName, "success")
													showSubscriptionWasBought()
												}
											})
								},
								onDecline = View.OnClickListener {
									statsTracker.b(
											deviceName,
											"continue_free"
									)
								},
								onClose = View.OnClickListener { statsTracker.b(deviceName, "close") },
								onPageSelected = object : ViewPager.OnPageChangeListener {
									// Per-sheet flag: only the first selection of page 1 is
									// counted. For example, selecting pages 1, 0, 1 records one
									// event.
									private var firstSelection = true

									override fun onPageScrolled(
											position: Int,
											positionOffset: Float,
											positionOffsetPixels: Int
									) {
									}

									override fun onPageScrollStateChanged(state: Int) {}

									override fun onPageSelected(position: Int) {
										if (firstSelection && position == 1) {
											firstSelection = false
											statsTracker.b(deviceName)
										}
									}
								},
								callbackCloseTablet = object : CustomisableModalBottomSheet.b {
									override fun a(
											dialog: CustomisableBottomSheetDialog,
											bottomSheet: View,
											slideOffset: Float
									) {
										super.a(dialog, bottomSheet, slideOffset)
									}

									override fun a(
											dialog: CustomisableBottomSheetDialog,
											bottomSheet: View,
											newState: Int
									) {
										// Only a swipe to the hidden state counts as
										// "swipe_close". Other state changes are ignored.
										if (newState == BottomSheetBehavior.STATE_HIDDEN) {
											statsTracker.b(deviceName, "swipe_close")
										}
									}
								}
						),
						callbackTablet = MusicBuySubscriptionTabletManager(
								pageViewFactory = pageFactory,
								onDismiss = onDismiss,
								onSubscribe = { subscription ->
									statsTracker.b(deviceName, "buy")
									BuyMusicSubscriptionHelper().a(
											vKActivity,
											subscription,
											object :
													PurchasesManager.o<Subscription> {
												// Handles outcomes the same way as the phone
												// variant. The tablet manager gets no close, swipe
												// or page callbacks, so those events are not
												// reported from it.
												override fun b(subscription: Subscription) {
													statsTracker.a(deviceName, "unknown")
												}

												override fun a(subscription: Subscription) {
													statsTracker.a(deviceName, "success")
													showSubscriptionWasBought()
												}
											})
								},
								onDecline = View.OnClickListener {
									statsTracker.b(
											deviceName,
											"continue_free"
									)
								}
						)
				).a(vKActivity)
			}
		}
		// Because of the delay, the activity check and sheet creation happen against whichever
		// activity is current 150 ms later.
		handler.postDelayed(runnable, 150)
	}

	override fun isRestrictionShown(): Boolean {
		return this.restrictionShown
	}

	/**
	 * Reached from both purchase success callbacks. It takes no activity argument.
	 */
	override fun showSubscriptionWasBought() {
		MusicLogger.debug()
		InAppNotificationManager.a(MusicSubscriptionsWasBoughtPopup())
	}

	/**
	 * Fallback for a failed track restriction request: a title-only popup with the logo, or
	 * nothing when no activity is current.
	 */
	fun showDefaultRestriction() {
		MusicLogger.debug()
		val activity = AppStateTracker.k.a() ?: return
		MusicLogger.debug()
		InAppNotificationManager.a(
				MusicDynamicRestrictionPopup.I.a(
						title = activity.getString(R.string.music_restriction_default_title),
						iconResId = R.drawable.logo_vk_80
				)
		)
	}

	companion object
}
