package com.vk.music.common

import android.content.Context
import com.vk.bridges.AuthBridge
import com.vk.common.AppStateTracker
import com.vk.music.model.v.MusicTrackModelImpl
import com.vk.music.notification.MusicNotificationManagerProvider
import com.vk.music.notifications.restriction.MusicRestrictionManagerImpl
import com.vk.music.player.IntentPlayerHelper
import com.vk.music.player.PlayerModel
import com.vk.music.player.PlayerModelImpl
import com.vk.music.restriction.MusicRestrictionManager
import com.vk.music.stats.MusicStatsTracker
import com.vk.music.stats.MusicStatsTrackerImpl
import com.vtosters.lite.R
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import javax.inject.Provider

/** The music area: its event bus ([instance]) and its long-lived parts ([Components], made by the Application). */
class Music private constructor() {

    private val bus = Bus()

    fun bus() = bus

    /** Sends each event to the observers of its class. */
    class Bus {
        private val subject = PublishSubject.create<Any>().toSerialized()

        fun <T> observe(type: Class<T>): Observable<T> = subject.ofType(type)

        fun send(event: Any) = subject.onNext(event)
    }

    object Components {
        private lateinit var player: PlayerModelImpl
        private lateinit var restrictions: MusicRestrictionManager
        private lateinit var stats: MusicStatsTracker
        private val boom = object : BoomModel {}
        private val owners = MusicOwnersModel()

        /** Makes the player, its notification and the subscription's restrictions; they follow the app's state. */
        fun init(context: Context) {
            stats = MusicStatsTrackerImpl()
            restrictions = MusicRestrictionManagerImpl(stats)
            player = PlayerModelImpl(context, restrictions)
            player.notifications = MusicNotificationManagerProvider(
                NOTIFICATION_ID, context.getString(R.string.music_channel_playback), IntentPlayerHelper(context),
                MusicTrackModelImpl(player, boom, AuthBridge.get(), stats)
            )
            AppStateTracker.k.addListener { foreground ->
                player.onForegroundChanged(foreground)
                if (foreground) restrictions.showDeviceRestriction(null)
            }
        }

        @JvmStatic
        fun playerProvider() = Provider<PlayerModel> { player }

        @JvmStatic
        fun boomModel(): BoomModel = boom

        @JvmStatic
        fun restrictionManager() = restrictions

        @JvmStatic
        fun statsTracker() = stats

        /** Whose status shows the track playing. */
        @JvmStatic
        fun ownersModel() = owners
    }

    /** The music parts that other screens reach, under the music restrictions. */
    class RestrictionBridge {
        private val models = Models()

        fun models() = models
    }

    class Models {
        /** The app's player model, made by [Components.init] when the app starts. */
        fun playerModel(): PlayerModel = Components.playerProvider().get()
    }

    companion object {
        @JvmField
        val instance = Music()

        val musicRestrictionBridge = RestrictionBridge()

        private const val NOTIFICATION_ID = 1001
    }
}
