/*
 * Creating the view collects the newest last-known fix among the enabled providers, then
 * subscribes to each of those providers on the main looper. Each update replaces the stored
 * location and redraws the row, and release unsubscribes. The row is a checkable item that stays
 * disabled until some location is known. getSelectedAttaches reads the check and the latest fix
 * when it is called, so the sent coordinates are the newest ones, not those shown at the moment of
 * the click.
 */
package com.vk.im.ui.components.msg_send.picker.location

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import com.vk.core.util.Screen
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.messages.MsgSendSource
import com.vk.im.ui.R
import com.vk.im.ui.components.msg_send.picker.PickerComponent
import com.vk.im.ui.components.msg_send.picker.PickerState
import com.vk.im.ui.components.msg_send.picker.PickerVc
import org.json.JSONObject

/**
 * The picker's location page (the location permission is held): the device's location, the last one known and then
 * each new one while the page is active, which a click picks or unpicks. Picked, it goes as a geo attachment
 * (`{type: geo, latitude, longitude, link: "geo:<latitude>,<longitude>"}`); [payload] is the send's track code.
 */
@SuppressLint("MissingPermission")
class LocationState(
    private val activity: Activity,
    sendHandler: PickerComponent.SendHandler,
    vc: PickerVc,
    private val payload: String?,
    private val source: MsgSendSource
) : PickerState(), LocationListener {
    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * The latest fix, from either a last-known location or an update; null until some provider
     * reports.
     */
    private var location: Location? = null
    private var item: CheckedTextView? = null

    override fun onCreateView(container: ViewGroup): View {
        val item = CheckedTextView(activity)
        item.checkMarkDrawable = activity.obtainStyledAttributes(intArrayOf(android.R.attr.listChoiceIndicatorMultiple))
            .run { getDrawable(0).also { recycle() } }
        item.setPadding(Screen.dp(16), Screen.dp(16), Screen.dp(16), Screen.dp(16))
        // A click only toggles the check; nothing is attached until getSelectedAttaches reads it.
        item.setOnClickListener { item.toggle() }
        this.item = item
        for (provider in locationManager.getProviders(true)) {
            // Keeps the newest fix by time: with one provider's fix at time 100 and another's at
            // 200, the one at 200 stays, in either order.
            locationManager.getLastKnownLocation(provider)?.let { known ->
                if (location.let { it == null || it.time < known.time }) location = known
            }
            // A minimum of 0 ms and 0 m delivers every update the provider gives, on the main
            // thread, so bind can touch the view directly.
            locationManager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper())
        }
        bind()
        return item
    }

    override fun onLocationChanged(location: Location) {
        this.location = location
        bind()
    }

    private fun bind() {
        val item = item ?: return
        val location = location
        item.text = if (location == null) activity.getString(R.string.vkim_location_unknown)
            else activity.getString(R.string.vkim_location_current, location.latitude, location.longitude)
        // Disabled while the location is unknown, so a click cannot check an empty location.
        item.isEnabled = location != null
    }

    override fun release() {
        super.release()
        // Stops the updates that were started for each provider in onCreateView.
        locationManager.removeUpdates(this)
    }

    override fun getSelectedAttaches(): List<Attach> {
        val location = location
        // Returns nothing when the row is unchecked or no fix has arrived yet.
        if (item?.isChecked != true || location == null) return emptyList()
        // For latitude 10.5 and longitude 20.25, the link is geo:10.5,20.25.
        return listOf(Attach(JSONObject().put("type", "geo").put("latitude", location.latitude)
            .put("longitude", location.longitude).put("link", "geo:${location.latitude},${location.longitude}")))
    }

    override fun getTrackCode(): String? = payload

    override fun getSource(): MsgSendSource = source
}
