/*
 * Builds in-app popups as AlertDialogs. MusicDynamicRestrictionPopup is made only through the
 * companion's a, where everything but the title has a default. Its create turns it into a dialog
 * with an icon, title, text and up to two buttons. An icon URL is fetched off the main thread
 * after the dialog is built, and the image is swapped in once decoded.
 * MusicSubscriptionsWasBoughtPopup is one fixed use: a logo, title, text and an OK button with
 * neither url nor action, so tapping it only closes the popup.
 */
package com.vk.music.notifications.restriction.popup

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import com.vk.common.links.LinkProcessor
import com.vk.log.L
import com.vk.music.notifications.inapp.InAppNotification
import com.vtosters.lite.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.URL

/** A button of a popup: it opens [url] if any, then runs [action]; the popup closes. */
class MusicDynamicPopupButton(val text: String, val url: String? = null, val action: (() -> Unit)? = null) {
    fun click(context: Context) {
        // The url, if set, is handed on first, and then the action runs. A button with neither
        // does nothing beyond the dialog's own close.
        url?.let { LinkProcessor.p.a(context, it) }
        action?.invoke()
    }
}

/** A popup of the music subscription: an icon (a resource, tinted or not, or loaded from a URL), title, text and buttons. */
class MusicDynamicRestrictionPopup private constructor(
    private val iconUrl: String?, private val iconResId: Int, private val title: String, private val text: String?,
    private val primary: MusicDynamicPopupButton?, private val secondary: MusicDynamicPopupButton?, private val iconTintResId: Int?
) : InAppNotification() {

    override fun create(activity: Activity): Dialog {
        // Zero means no resource icon. mutate keeps the tint below from changing other users of
        // the same drawable.
        val icon = if (iconResId == 0) null else AppCompatResources.getDrawable(activity, iconResId)?.mutate()
        // Tinting needs both a tint id and a loaded icon; if either is missing, the icon stays as
        // it is.
        iconTintResId?.let { icon?.setTint(ContextCompat.getColor(activity, it)) }
        val builder = AlertDialog.Builder(activity).setIcon(icon).setTitle(title).setMessage(text)
        primary?.let { button -> builder.setPositiveButton(button.text) { _, _ -> button.click(activity) } }
        secondary?.let { button -> builder.setNegativeButton(button.text) { _, _ -> button.click(activity) } }
        val dialog = builder.create()
        // The stream is read and decoded on an io thread, and the bitmap replaces any resource
        // icon on the main thread. A failed download is only logged. So is a stream that does not
        // decode, since RxJava treats a null from the callable as an error.
        iconUrl?.let { url ->
            Observable.fromCallable { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ dialog.setIcon(BitmapDrawable(activity.resources, it)) }, { L.error(it) })
        }
        return dialog
    }

    companion object I {
        fun a(
            iconUrl: String? = null, iconResId: Int = 0, title: String, text: String? = null, primary: MusicDynamicPopupButton? = null,
            secondary: MusicDynamicPopupButton? = null, iconTintResId: Int? = null
        ) = MusicDynamicRestrictionPopup(iconUrl, iconResId, title, text, primary, secondary, iconTintResId)
    }
}

/** Tells that the music subscription was bought. */
class MusicSubscriptionsWasBoughtPopup : InAppNotification() {
    override fun create(activity: Activity) = MusicDynamicRestrictionPopup.I.a(
        iconResId = R.drawable.logo_vk_80, title = activity.getString(R.string.music_subscription_bought_title),
        text = activity.getString(R.string.music_subscription_bought_text), primary = MusicDynamicPopupButton(activity.getString(android.R.string.ok))
    ).create(activity)
}
