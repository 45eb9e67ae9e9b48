/*
 * Keeps two lists: original, the tracks as given, and queue, the order they play in. The index
 * field points into queue. Public calls change these lists and then go through play(position) and
 * setState. play(position) builds a fresh MediaPlayer for each track. setState passes the new
 * state to listeners, the progress ticker and the notification. Preparation is asynchronous, so
 * the prepared flag guards position reads, seeks, starts and pauses, and the prepared callback
 * starts sound only if the state is still PLAYING.
 */
package com.vk.music.player

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import com.vk.dto.music.MusicTrack
import com.vk.log.L
import com.vk.music.common.MusicPlaybackLaunchContext
import com.vk.music.notification.MusicNotificationManager
import com.vk.music.restriction.MusicRestrictionManager
import com.vtosters.lite.data.PurchasesManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's player: it plays its queue one track after another through Android's MediaPlayer, on the main thread,
 * and shows its notification. A restricted track is not played: the restriction manager tells why. Without the
 * music subscription, playback in the background pauses after [BACKGROUND_LIMIT_MS]; the popup about it shows
 * when the app comes back ([onForegroundChanged]).
 */
class PlayerModelImpl(private val context: Context, private val restrictions: MusicRestrictionManager) : PlayerModel {

    /**
     * Must be assigned before any call that reaches setState (play, pause, resume, stop), because
     * setState reads it to post or cancel the notification.
     */
    lateinit var notifications: MusicNotificationManager

    /**
     * All delayed work (progress ticks, the background limit) is posted here on the main thread,
     * so removeCallbacks can cancel it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write lists let a listener or callback remove itself while being notified without
     * breaking the forEach.
     */
    private val listeners = CopyOnWriteArrayList<PlayerListener>()
    private val callbacks = CopyOnWriteArrayList<PlayerModel.Callback>()
    private var original: List<PlayerTrack> = emptyList()
    private var queue: List<PlayerTrack> = emptyList()
    /**
     * Position in queue, not in original; -1 means there is no current track, as after arrange
     * cannot find the one it was given.
     */
    private var index = -1
    private var media: MediaPlayer? = null
    /**
     * False from the moment a MediaPlayer is made until its prepared callback fires, and again
     * after release.
     */
    private var prepared = false
    private var state = PlayState.IDLE
    private var loop = LoopMode.NONE
    private var shuffle = false
    private var launchContext = MusicPlaybackLaunchContext.NONE
    /**
     * The pending load of playTracks. Each new playTracks or play(track, ...) disposes it, so a
     * late result cannot replace a newer queue.
     */
    private var loading: Disposable? = null
    private val session by lazy { MediaSessionCompat(context, "music").apply { isActive = true } }
    /**
     * Set only when the background limit ran, so the popup shows once, on the next return to the
     * foreground.
     */
    private var pausedInBackground = false

    /**
     * Ticks once a second: setState removes it on every change and posts it again only for
     * PLAYING, and it stops rescheduling itself once media is null.
     */
    private val progress = object : Runnable {
        override fun run() {
            val player = media ?: return
            if (prepared) listeners.forEach { it.onProgressChanged(player.currentPosition, player.duration.toLong()) }
            handler.postDelayed(this, 1000)
        }
    }

    private val backgroundLimit = Runnable {
        pause()
        pausedInBackground = true
    }

    override fun getLaunchContext() = launchContext

    override fun toggleLoopMode() {
        // Ordinal plus 2, modulo 3, over NONE(0), TRACK(1), LIST(2): NONE goes to LIST, LIST to 4
        // % 3 = 1 (TRACK), TRACK to 3 % 3 = 0 (NONE).
        loop = LoopMode.values()[(loop.ordinal + 2) % 3]
        listeners.forEach { it.onModesChanged() }
    }

    override fun toggleShuffle() {
        shuffle = !shuffle
        // Rearranges around the current track so it keeps playing. With shuffle on, the track
        // moves to the front (index 0); with shuffle off, index goes back to the track's place in
        // original.
        arrange(queue.getOrNull(index)?.track)
        listeners.forEach { it.onModesChanged() }
    }

    override fun addCallback(callback: PlayerModel.Callback) {
        callbacks.addIfAbsent(callback)
    }

    override fun removeCallback(callback: PlayerModel.Callback) {
        callbacks.remove(callback)
    }

    override fun addListener(listener: PlayerListener, notifyNow: Boolean) {
        listeners.addIfAbsent(listener)
        if (notifyNow) {
            listener.onQueueChanged(queue)
            listener.onPlayStateChanged(state, info())
        }
    }

    override fun removeListener(listener: PlayerListener) {
        listeners.remove(listener)
    }

    /**
     * Null in IDLE and STOPPED even while the queue still holds tracks, so after stop, setState
     * cancels the notification.
     */
    override fun currentTrack(): MusicTrack? = if (state == PlayState.IDLE || state == PlayState.STOPPED) null else queue.getOrNull(index)?.track

    override fun getLoopMode() = loop

    override fun isShuffled() = shuffle

    override fun getActualTrackList() = queue

    override fun playTracks(more: Observable<out List<MusicTrack>>, tracks: List<MusicTrack>?, context: MusicPlaybackLaunchContext, loadMore: Boolean) {
        loading?.dispose()
        loading = null
        // With tracks given, playback starts at once from the first of them. The observable's
        // results then replace the queue, and the current track keeps its place where a result
        // contains it.
        val playing = !tracks.isNullOrEmpty()
        if (playing) {
            setQueue(tracks!!, context, null)
            play(0)
        }
        if (loadMore) {
            loading = more.observeOn(AndroidSchedulers.mainThread()).subscribe({ all ->
                setQueue(all, context, currentTrack())
                // When nothing was given to play, each non-empty result starts playback from its
                // first track.
                if (!playing && all.isNotEmpty()) play(0)
            }, { L.error(it) })
        }
    }

    override fun play(track: MusicTrack, tracks: List<MusicTrack>?, restart: Boolean, context: MusicPlaybackLaunchContext) {
        // Without restart, asking again for the current track only resumes it, keeping the queue
        // and the launch context.
        if (!restart && track == currentTrack()) return resume()
        loading?.dispose()
        loading = null
        // If track is not in the new queue, setQueue sets index to 0 and the first track plays.
        setQueue(tracks ?: listOf(track), context, track)
        play(index)
    }

    override fun appendTracks(tracks: List<MusicTrack>) {
        // New tracks go at the end of both lists; with shuffle on, they are appended in the order
        // given, not shuffled.
        original = original + tracks.map { PlayerTrack(it) }
        queue = queue + original.takeLast(tracks.size)
        listeners.forEach { it.onQueueChanged(queue) }
    }

    override fun addToQueue(tracks: List<MusicTrack>) {
        val next = tracks.map { PlayerTrack(it) }
        val current = queue.getOrNull(index)
        // In original, the tracks go after the current track's own place there, which can differ
        // from index when shuffled. With no current track, indexOf gives -1, so they go first.
        original = original.toMutableList().apply { addAll(indexOf(current) + 1, next) }
        queue = queue.toMutableList().apply { addAll(index + 1, next) }
        // An empty queue had index -1; afterwards the first added track becomes current, though
        // nothing starts playing.
        index = maxOf(index, 0)
        listeners.forEach { it.onQueueChanged(queue) }
    }

    override fun isPlayingSection(sectionId: String) = currentTrack() != null && launchContext.id == sectionId

    override fun isPlaying() = state == PlayState.PLAYING

    override fun pause() {
        // While the player is still preparing, only the state changes, and the prepared callback
        // then does not start the sound.
        if (state != PlayState.PLAYING) return
        if (prepared) media?.pause()
        setState(PlayState.PAUSED)
    }

    override fun resume() {
        when {
            // The same MediaPlayer carries on. If it is still preparing, the prepared callback
            // starts it, since the state is PLAYING again.
            state == PlayState.PAUSED -> {
                if (prepared) media?.start()
                setState(PlayState.PLAYING)
            }
            // From IDLE or STOPPED, the current track (or the first) plays again from its start,
            // because stop released the player.
            state != PlayState.PLAYING && queue.isNotEmpty() -> play(maxOf(index, 0))
        }
    }

    override fun next() {
        when {
            index + 1 < queue.size -> play(index + 1)
            // At the last track, next wraps to the first only under LIST; otherwise it does
            // nothing.
            loop == LoopMode.LIST && queue.isNotEmpty() -> play(0)
        }
    }

    override fun prev() {
        when {
            // More than 3 s in, or at the first track without LIST, the current track restarts.
            // For example, at 2 s on index 3, index 2 plays; on index 0 with LIST, the last track
            // plays.
            prepared && media!!.currentPosition > 3000 || index <= 0 && loop != LoopMode.LIST -> seek(0)
            index > 0 -> play(index - 1)
            else -> play(queue.size - 1)
        }
    }

    override fun seek(positionMs: Int) {
        // A seek before preparation is dropped, not kept for later.
        if (!prepared) return
        media?.seekTo(positionMs)
        info()?.let { info -> listeners.forEach { it.onTrackInfoChanged(info) } }
    }

    override fun stop() {
        // The player is released but the queue and index stay, so resume plays the current track
        // again from its start.
        release()
        setState(PlayState.STOPPED)
    }

    /** Called with true when the app comes to the foreground, false when it goes to the background. */
    fun onForegroundChanged(foreground: Boolean) {
        // Any pending limit is cancelled on every change, so coming back before it runs keeps
        // playback going.
        handler.removeCallbacks(backgroundLimit)
        // The limit is set only when the app goes to the background while playing and the account
        // has no music subscription. It runs after 30 × 60 × 1000 = 1,800,000 ms.
        if (!foreground && isPlaying && !PurchasesManager.hasMusicSubscription()) {
            handler.postDelayed(backgroundLimit, BACKGROUND_LIMIT_MS)
        } else if (foreground && pausedInBackground) {
            pausedInBackground = false
            restrictions.showBackgroundRestriction(launchContext)
        }
    }

    /** The queue becomes [tracks], [current] (if there) staying the current track. */
    private fun setQueue(tracks: List<MusicTrack>, context: MusicPlaybackLaunchContext, current: MusicTrack?) {
        original = tracks.map { PlayerTrack(it) }
        launchContext = context
        arrange(current)
        // arrange gives -1 when current is null or absent; 0 is taken instead, so play(index) and
        // next have a valid start.
        index = maxOf(0, index)
        callbacks.forEach { it.onLaunchContextChanged(this) }
    }

    /** Puts the queue in its order, shuffled with [current] first or as given; [current] stays the current track. */
    private fun arrange(current: MusicTrack?) {
        // sortedByDescending is stable, so the current track comes first and the rest keep their
        // shuffled order. With no current track, the shuffle is left as is.
        queue = if (shuffle) original.shuffled().sortedByDescending { it.track == current } else original
        index = queue.indexOfFirst { it.track == current }
        listeners.forEach { it.onQueueChanged(queue) }
    }

    private fun play(position: Int) {
        val track = queue[position].track
        // A restricted track is only reported: the old player, the index and the state stay as
        // they were.
        if (track.isRestricted) {
            restrictions.showTrackRestriction(track)
            return
        }
        release()
        index = position
        val player = MediaPlayer()
        media = player
        player.setOnPreparedListener {
            prepared = true
            // Starts only if the state is still PLAYING, so a pause made during preparation holds.
            if (state == PlayState.PLAYING) it.start()
            info()?.let { info -> listeners.forEach { l -> l.onTrackInfoChanged(info) } }
        }
        player.setOnCompletionListener { onCompletion() }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener; the model goes to STOPPED.
        player.setOnErrorListener { _, what, _ ->
            L.error("Can't play $track: $what")
            stop()
            true
        }
        try {
            player.setDataSource(track.url)
            player.prepareAsync()
        } catch (e: Exception) {
            L.error("Can't play $track", e)
            stop()
            return
        }
        info()?.let { info -> listeners.forEach { it.onTrackChanged(info) } }
        // PLAYING is set while preparation is still running; the prepared callback then starts the
        // sound.
        setState(PlayState.PLAYING)
    }

    private fun onCompletion() = when {
        // TRACK replays the same position. Otherwise next moves on, wrapping to 0 under LIST; past
        // the end without LIST, playback stops.
        loop == LoopMode.TRACK -> play(index)
        index + 1 < queue.size || loop == LoopMode.LIST -> next()
        else -> stop()
    }

    private fun release() {
        // prepared is cleared with media, so the guarded calls do not reach a released player.
        media?.release()
        media = null
        prepared = false
    }

    private fun info(): TrackInfo? {
        val track = queue.getOrNull(index)?.track ?: return null
        val player = media
        val actions = when {
            // Podcasts get no actions; other tracks get repeat, plus shuffle when the queue holds
            // more than one track.
            track.isPodcast -> emptySet()
            queue.size > 1 -> setOf(PlayerAction.repeat, PlayerAction.shuffle)
            else -> setOf(PlayerAction.repeat)
        }
        return if (prepared && player != null) {
            TrackInfo(track, player.duration, player.currentPosition, actions)
        } else {
            // Until preparation, the duration is the track's own duration times 1000 (215 gives
            // 215000), and the position is 0.
            TrackInfo(track, track.duration * 1000, 0, actions)
        }
    }

    private fun setState(newState: PlayState) {
        state = newState
        handler.removeCallbacks(progress)
        if (newState == PlayState.PLAYING) handler.post(progress)
        val info = info()
        listeners.forEach { it.onPlayStateChanged(newState, info) }
        val track = currentTrack()
        // With no current track (IDLE or STOPPED), the notification is removed; otherwise it is
        // rebuilt with the play or pause state.
        if (track == null) {
            notifications.getNotificationManager(context).cancel(notifications.getNotificationId())
        } else {
            notifications.createMusicPlayerNotification(context, session, track, track.isPodcast, isPlaying) {
                notifications.getNotificationManager(context).notify(notifications.getNotificationId(), it)
            }
        }
    }

    companion object {
        /** How long playback goes on in the background without the subscription. */
        const val BACKGROUND_LIMIT_MS = 30 * 60 * 1000L
    }
}
