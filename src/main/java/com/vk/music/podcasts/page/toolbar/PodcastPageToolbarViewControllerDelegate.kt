/*
 * Shows a podcast's details in a page toolbar header and runs its subscribe and notifications
 * buttons through the screen contract. bind fills in the title, category, cover art, owners block
 * and button states from a PodcastInfo. applyTheme re-reads the theme colors and drawables. Each
 * button click calls one of the contract's toggle methods with a success callback and an error
 * callback. On success the button state and related views are updated; on error the button is
 * re-enabled and a toast is shown. A null contract reads as not subscribed, notifications off and
 * notifications unavailable.
 */
package com.vk.music.podcasts.page.toolbar

import android.animation.LayoutTransition
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.vk.api.base.ApiUtils
import com.vk.core.dialogs.snackbar.VkSnackbar
import com.vk.core.extensions.dp
import com.vk.core.extensions.setCompoundDrawable
import com.vk.core.ui.themes.VKThemeHelper
import com.vk.core.util.AppContextHolder
import com.vk.core.util.ToastUtils
import com.vk.core.util.resolveColor
import com.vk.core.view.PhotoStripView
import com.vk.dto.podcast.PodcastInfo
import com.vk.extensions.findView
import com.vk.extensions.onClick
import com.vk.extensions.setVisible
import com.vk.imageloader.transform.MusicPlaylistHeaderBlurTransform
import com.vk.music.podcasts.page.PodcastScreenContract
import com.vk.music.view.ThumbsImageView
import com.vtosters.lite.R
import kotlin.math.min

/**
 * elevated decides whether bind gives the artwork a 5dp elevation or none.
 */
class PodcastPageToolbarViewControllerDelegate(
    private val rootView: View,
    private val contract: PodcastScreenContract?,
    private val elevated: Boolean
) : PodcastPageToolbarViewController() {

    private val title: TextView = rootView.findViewById(R.id.title)

    private val category: TextView = rootView.findViewById(R.id.category)

    private val buttonsContainer: ViewGroup = rootView.findViewById(R.id.buttons_container)

    /**
     * The click listener is attached once, when the view is looked up during construction.
     */
    private val subscribeButton: CheckedTextView = rootView.findViewById<CheckedTextView>(R.id.subscription_button).apply {
        onClick {
            toggleSubscription()
        }
    }

    private val notificationsButton: CheckedTextView = rootView.findViewById<CheckedTextView>(R.id.notifications_button).apply {
        onClick {
            toggleNotifications()
        }
    }

    private val infoContainer: ViewGroup = rootView.findView<ViewGroup>(R.id.info_container)

    private val description: TextView = infoContainer.findView<TextView>(R.id.description)

    /**
     * Set up once with 2dp padding and an overlap offset of 0.75. bindDescriptionAndOwners loads
     * at most three avatars into it.
     */
    private val ownersStrip: PhotoStripView = infoContainer.findView<PhotoStripView>(R.id.owners_foreground).apply {
        setPadding(2.dp)
        setOverlapOffset(0.75f)
    }

    private val separator: View = rootView.findViewById(R.id.separator)

    /**
     * All four corners and the outline use an 8dp radius, and new images fade in over 150 ms.
     */
    private val artwork: ThumbsImageView = rootView.findView<ThumbsImageView>(R.id.artwork).apply {
        val rad = 8f.dp.toFloat()
        setCornerRadii(rad, rad, rad, rad)
        setOutlineProvider(rad)
        hierarchy.setFadeDuration(150)
    }

    // Must be created before the background image, which uses it as its post-processor
    private val blurTransform = MusicPlaylistHeaderBlurTransform(75, getPrimaryColor(), getSecondaryColor())

    /**
     * The layout may have no background view, so every use goes through a safe call. It shows the
     * same cover as artwork, passed through blurTransform, with no fade.
     */
    private val backgroundImage: ThumbsImageView? = rootView.findView<ThumbsImageView>(R.id.background)?.apply {
        setPostProcessorForSingle(blurTransform)
        setEmptyColor(getSecondaryColor())
        setBackground(getPrimaryColor())
        hierarchy.setFadeDuration(0)
        setDependsOn(artwork)
    }

    /**
     * Not set during bind, so a rebind doesn't animate. toggleSubscription sets it so the
     * notifications button's show or hide after a change is animated.
     */
    private val layoutTransition = LayoutTransition()

    /**
     * Each call resolves the colors again from the root view's context. The blur transform gets
     * the same colors, so later blurs match the new theme.
     */
    override fun applyTheme() {
        backgroundImage?.apply {
            setEmptyColor(getSecondaryColor())
            setBackground(getPrimaryColor())
        }

        blurTransform.apply {
            setPrimaryColor(getPrimaryColor())
            setSecondaryColor(getSecondaryColor())
        }

        subscribeButton.apply {
            background = VKThemeHelper.getThemedDrawable(R.drawable.vk_button_secondary_secondary_template_background)

            setTextColor(ContextCompat.getColorStateList(VKThemeHelper.getThemedContext(), R.color.vk_button_secondary_text))

            setCompoundDrawable(VKThemeHelper.getThemedDrawable(R.drawable.vk_button_secondary_secondary_template_icon_v2))
        }

        notificationsButton.setCompoundDrawable(VKThemeHelper.getThemedDrawable(R.drawable.vk_button_secondary_notifications_icon))
    }

    /**
     * Can run again for a new PodcastInfo. It re-enables the subscribe button and takes its
     * checked state from the contract, not from any earlier toggle result.
     */
    override fun bind(info: PodcastInfo) {
        title.text = info.title

        category.apply {
            text = info.category

            // Hidden when the category is null or empty, leaving only the title.
            setVisible(!info.category.isNullOrEmpty())
        }

        // Cleared so the buttons settle into their bound state without animation.
        buttonsContainer.layoutTransition = null

        subscribeButton.apply {
            isEnabled = true

            isChecked = isSubscribed(contract)

            updateSubscribeButtonText()
        }

        updateNotificationsButton()

        backgroundImage?.apply {
            setThumb(info.cover)
        }

        artwork.apply {
            contentDescription = getString(R.string.music_podcast_cover_content_description)

            setThumb(info.cover)

            setElevation(if (elevated) 5f.dp.toFloat() else 0f)
        }

        bindDescriptionAndOwners(info)

        // The separator depends on description, while the info container depends on ownersText.
        separator.setVisible(hasDescription(info))
    }

    private fun hasDescription(info: PodcastInfo) = !info.description.isNullOrEmpty()

    /**
     * For example, with 5 owners, count = min(5, 3) = 3 and avatars 0..2 load at 32dp. With no
     * owners the strip is hidden but the text stays. When ownersText is empty the container is
     * hidden and description keeps its earlier text.
     */
    private fun bindDescriptionAndOwners(info: PodcastInfo) {
        if (info.ownersText.isNullOrEmpty()) {
            infoContainer.setVisible(false)
        } else {
            description.text = info.ownersText

            val owners = info.owners
            if (owners.isNullOrEmpty()) {
                ownersStrip.setVisible(false)
            } else {
                val count = min(owners.size, 3)

                ownersStrip.setCount(count)

                for (i in 0 until count) {
                    ownersStrip.load(i, owners[i].getAvatarUrl(32.dp))
                }

                ownersStrip.setVisible(true)
            }

            // Subscribers never see the owners block, and toggleSubscription keeps to this after
            // each change.
            infoContainer.setVisible(!isSubscribed(contract))
        }
    }

    @ColorInt
    private fun getPrimaryColor() = rootView.context.resolveColor(R.attr.background_page)

    @ColorInt
    private fun getSecondaryColor() = rootView.context.resolveColor(R.attr.background_content)

    /**
     * A null contract and a false answer both count as not subscribed.
     */
    private fun isSubscribed(contract: PodcastScreenContract?) = contract?.isSubscribed() == true

    private fun isNotificationsEnabled(contract: PodcastScreenContract?) = contract?.isNotificationsEnabled() == true

    private fun canToggleNotifications(contract: PodcastScreenContract?) = contract?.isNotificationsAvailable() == true

    /**
     * The button is disabled only when subscribing, so during an unsubscribe request it stays
     * enabled. Both callbacks enable it again.
     */
    private fun toggleSubscription() {
        if (!isSubscribed(contract)) {
            subscribeButton.isEnabled = false
        }

        contract?.toggleSubscription({ result ->
            subscribeButton.isEnabled = true

            subscribeButton.isChecked = result

            subscribeButton.updateSubscribeButtonText()

            // Set before the notifications button's visibility changes, so that change is
            // animated.
            buttonsContainer.layoutTransition = layoutTransition

            updateNotificationsButton()

            if (result) {
                infoContainer.setVisible(false)
            } else {
                // After unsubscribing, the block comes back only if description still holds text
                // from an earlier bind.
                infoContainer.setVisible(!TextUtils.isEmpty(description.text))
            }
        }, {
            subscribeButton.isEnabled = true

            ToastUtils.showToast(it.getErrorText())
        })
    }

    // Shown to subscribers who can get notifications, or whenever notifications are already on
    private fun updateNotificationsButton() {
        notificationsButton.isChecked = isNotificationsEnabled(contract)

        // && binds tighter than ||. So a non-subscriber with notifications on still sees the
        // button. A subscriber with notifications unavailable and off does not.
        notificationsButton.setVisible(
            isSubscribed(contract) && canToggleNotifications(
                contract
            ) || isNotificationsEnabled(contract)
        )
    }

    /**
     * Reads isChecked, so it must run after the checked state is set.
     */
    private fun CheckedTextView.updateSubscribeButtonText() {
        text = if (isChecked) {
            getString(R.string.podcasts_unsubscribe)
        } else {
            getString(R.string.podcasts_subscribe)
        }
    }

    private fun getString(@StringRes id: Int) = rootView.getResources().getString(id)

    /**
     * Disabled for the whole request until either callback runs. Its visibility is not recomputed
     * here.
     */
    private fun toggleNotifications() {
        notificationsButton.isEnabled = false

        contract?.toggleNotifications({ enabled ->
            notificationsButton.isEnabled = true

            notificationsButton.isChecked = enabled

            // The snackbar confirms the state the contract reported back.
            val stringId = when (enabled) {
                true -> R.string.music_notifications_enabled
                else -> R.string.music_notifications_disabled
            }

            VkSnackbar.Builder(rootView.context).setText(stringId)
                .show()
        }, { error ->
            notificationsButton.isEnabled = true

            ToastUtils.showToast(error.getErrorText())
        })
    }

    /**
     * Builds the message from the failure through ApiUtils, using the application context.
     */
    private fun Throwable.getErrorText(): CharSequence = ApiUtils.getErrorMessage(AppContextHolder.context, this)
}
