package com.vk.music.restriction

import android.content.DialogInterface
import com.vk.dto.music.MusicDynamicRestriction
import com.vk.dto.music.MusicTrack
import com.vk.music.common.MusicPlaybackLaunchContext

/** Tells the user what the music subscription restricts, and offers it. */
interface MusicRestrictionManager {
    fun showRestrictionPopup(restriction: MusicDynamicRestriction, listener: DialogInterface.OnDismissListener? = null)

    /** For a restricted track: the server's popup about it. */
    fun showTrackRestriction(track: MusicTrack)

    /** Playback was paused in the background. */
    fun showBackgroundRestriction(refer: MusicPlaybackLaunchContext)

    /** The account plays on the device [deviceName]; null shows the name kept while the app was in the background. */
    fun showDeviceRestriction(deviceName: String?)

    /** Offers the subscription, from [deviceName] (the offer's source). */
    fun showBuyMusicSubscription(deviceName: String, launchContext: MusicPlaybackLaunchContext)

    fun isRestrictionShown(): Boolean
    fun showSubscriptionWasBought()
}
