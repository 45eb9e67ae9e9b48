/*
 * Extends SimpleExoPlayer so that progress, buffering, video size, errors, audio session and text
 * tracks reach the state listener held by an ExoPlayerBase. An inner AnalyticsListener, registered
 * at construction, turns player state changes into buffering start and end, size and ended
 * callbacks, and rebuilds the base's text track map whenever tracks change. Progress is polled by
 * a runnable that reposts itself every 50 ms on the given handler. startPlayback and
 * seekToPosition start the polling, and pause, stop and stopTimingUpdates cancel it. The
 * sizeNotified flag holds back size reports until the first ready state.
 */
package com.vk.media.player.exo

import android.graphics.SurfaceTexture
import android.os.Handler
import android.text.TextUtils
import android.view.Surface
import androidx.core.util.Pair
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.vk.log.L
import com.vk.media.player.ExoPlayerBase
import com.vk.media.player.utils.PlayerUtils
import com.vk.media.player.video.ExoLabeledVideoSource
import com.vk.metrics.eventtracking.VkTracker

/**
 * The handler's looper is passed as the player's looper, so player events and the timing runnable
 * run on the handler's thread.
 */
class VKExoPlayer(
    private val playerBase: ExoPlayerBase,
    private val trackSelector: DefaultTrackSelector,
    loadControl: LoadControl?,
    private val adaptiveSelection: ExoAdaptiveVideoSelection.AdaptiveSelectionPolicy,
    renderersFactory: RenderersFactory?,
    private val handler: Handler
) : SimpleExoPlayer(
    playerBase.getContext(),
    renderersFactory,
    trackSelector,
    loadControl,
    DefaultBandwidthMeter.Builder(playerBase.getContext()).build(),
    null,
    handler.looper) {

    private val logTag: String = "VKExoPlayer"
    private val eventListener = PlayerEventListener()

    private var surface: Surface? = null
    /**
     * One fixed Runnable instance is kept so that handler.removeCallbacks can find and cancel the
     * pending post.
     */
    private val timingRunnable = Runnable(this::updateTiming)
    /**
     * Starts false and is set on the first STATE_READY. While it is false, notifyVideoSize does
     * nothing.
     */
    private var sizeNotified: Boolean = false

    init {
        addAnalyticsListener(eventListener)
    }

    /**
     * Removing before posting keeps at most one pending post, so repeated calls from startPlayback
     * or seekToPosition never start parallel polling loops.
     */
    private fun scheduleTimingUpdate() {
        removeCallback(timingRunnable)
        postCallback(timingRunnable, 50)
    }

    /**
     * Reports only while the duration is known and positive. It always reposts itself, so polling
     * continues until the runnable is removed. Millisecond values are narrowed to Int.
     */
    private fun updateTiming() {
        if (duration > 0) {
            playerBase.getStateListener()?.onProgress(playerBase, currentPosition.toInt(), duration.toInt())
            playerBase.getStateListener()?.onBufferingUpdate(playerBase, bufferedPercentage)
        }
        scheduleTimingUpdate()
    }

    private fun removeCallback(runnable: Runnable) {
        handler.removeCallbacks(runnable)
    }

    private fun postCallback(runnable: Runnable, delay: Int) {
        handler.postDelayed(runnable, delay.toLong())
    }

    /**
     * For example, a 1920x1080 format with rotation 90 is reported as 1080x1920. A null format is
     * reported as -1 by -1.
     */
    fun notifyVideoSize() {
        if (isSizeNotified()) {
            val format = videoFormat
            if (format != null) {
                // Width and height are swapped for portrait rotations; other rotations are not reported
                when (format.rotationDegrees) {
                    -1, 0, 180 -> playerBase.getStateListener()?.onVideoSizeReady(playerBase, format.width, format.height)
                    90, 270 -> playerBase.getStateListener()?.onVideoSizeReady(playerBase, format.height, format.width)
                }
            } else {
                playerBase.getStateListener()?.onVideoSizeReady(playerBase, -1, -1)
            }
        }
    }

    fun pause() {
        // Polling stops before playback is paused, so no progress is reported for the paused
        // state.
        stopTimingUpdates()
        playWhenReady = false
    }

    fun stopTimingUpdates() {
        removeCallback(timingRunnable)
    }

    fun setSurfaceTexture(texture: SurfaceTexture?) {
        playerBase.getLogger()
            .log(logTag, "${playerBase.getLogPrefix()}, updateTexture=${texture?.hashCode()}")
        // The previous Surface is released before it is replaced or cleared, so each texture gets
        // its own Surface. A null texture detaches video output.
        surface?.release()
        if (null == texture) {
            surface = null
            clearVideoSurface()
        } else {
            surface = Surface(texture)
            setVideoSurface(surface)
        }
    }

    override fun stop(reset: Boolean) {
        super.stop(reset)
        // Stopping also cancels polling, because updateTiming would otherwise keep reposting
        // itself.
        stopTimingUpdates()
    }

    fun seekToPosition(position: Long) {
        this.seekTo(position)
        L.debug("seekTo $position")

        // Seeking to or past the end forces play. For example, with a duration of 10000 and a
        // position of 10000, playWhenReady becomes true and polling resumes.
        if (position >= duration) {
            playWhenReady = true
        }
        if (playWhenReady) {
            scheduleTimingUpdate()
        }
    }


    fun startPlayback(play: Boolean) {
        if (play) scheduleTimingUpdate()
        // An ended player is rewound to 0 first, so playing again restarts from the beginning.
        if (isEnded()) {
            seekTo(0)
        }
        L.debug("play $play")
        playWhenReady = play
    }

    fun selectTextTrack(index: Int) {
        // Does nothing if no tracks are mapped yet.
        val trackInfo = trackSelector.currentMappedTrackInfo ?: return

        // Only the first text renderer is configured; -1 disables it
        for (renderer in 0 until trackInfo.rendererCount) {
            if (getRendererType(renderer) != C.TRACK_TYPE_TEXT) {
                continue
            }
            val parametersBuilder = trackSelector.buildUponParameters()
            if (index == -1) {
                parametersBuilder.setRendererDisabled(renderer, true)
            } else {
                parametersBuilder.setRendererDisabled(renderer, false)
                // The index is a track group index of the text renderer, the same key used
                // in the text track map; track 0 of that group is chosen.
                parametersBuilder.setSelectionOverride(
                    renderer,
                    trackInfo.getTrackGroups(renderer),
                    DefaultTrackSelector.SelectionOverride(index, 0)
                )
            }
            // Setting new parameters makes the track selector choose tracks again with the
            // override applied.
            trackSelector.setParameters(parametersBuilder.build())
            break
        }
    }

    private inner class PlayerEventListener : AnalyticsListener {

        /**
         * Tracks whether a buffering start was reported, so each start is paired with exactly one
         * end even when states repeat.
         */
        private var buffering = false

        private fun handlePlayerError(e: ExoPlaybackException) {
            // Error codes sent to the listener are 1 for renderer errors, 2 for HTTP response-code
            // source errors, 8 for unexpected errors and -1 for anything else.
            val type = when {
                e.type == ExoPlaybackException.TYPE_RENDERER -> 1
                e.type == ExoPlaybackException.TYPE_SOURCE
                        && e.sourceException is HttpDataSource.InvalidResponseCodeException -> 2
                e.type == ExoPlaybackException.TYPE_UNEXPECTED -> {
                    val switchedDown =
                        adaptiveSelection.tryDownSwitch(videoFormat)
                    // The shared fallback flag is set to the opposite of the tryDownSwitch result:
                    // true when no down switch happened.
                    PlayerUtils.instance.fallbackFlag.set(!switchedDown)
                    8
                }
                else -> -1
            }

            playerBase.getStateListener()?.onError(playerBase, type)
            L.error(e)
        }

        private fun onBufferingEnded() {
            if (buffering) {
                buffering = false
                playerBase.getStateListener()?.onBufferingEnd(playerBase)
            }
        }

        private fun onBufferingStarted() {
            if (!buffering) {
                buffering = true
                playerBase.getStateListener()?.onBufferingStart(playerBase)
            }
        }

        private fun onPlaybackEnded() {
            playerBase.getStateListener()?.onPlaybackEnded()
        }

        private fun onPlayerReady() {
            // The size is reported once per player unless setSizeNotified(false) is called. The
            // flag is set before notifyVideoSize so that call passes its check.
            if (!isSizeNotified()) {
                sizeNotified = true
                notifyVideoSize()
            }
        }

        override fun onVideoSizeChanged(
            eventTime: AnalyticsListener.EventTime,
            width: Int,
            height: Int,
            unappliedRotationDegrees: Int,
            pixelWidthHeightRatio: Float
        ) {
            // These dimensions are forwarded as received, without the rotation swap done in
            // notifyVideoSize.
            playerBase.getStateListener()?.onVideoSizeChanged(playerBase, width, height)
        }

        override fun onPlayerError(eventTime: AnalyticsListener.EventTime, e: ExoPlaybackException?) {
            // A null exception is ignored entirely.
            e ?: return
            handlePlayerError(e)
            L.error("onPlayerError $this ${e.cause} ${e.message}")
            // This is true only for renderer errors whose renderer index maps to a video renderer.
            val isVideoError = e.type == ExoPlaybackException.TYPE_RENDERER
                    && this@VKExoPlayer.getRendererType(e.rendererIndex) == C.TRACK_TYPE_VIDEO

            // An event is tracked only when the factory returns one.
            ExoMediaEventsFactory.createErrorEvent(e, isVideoError)?.let {
                VkTracker.trackEvent(it)
            }
        }

        override fun onTracksChanged(
            eventTime: AnalyticsListener.EventTime,
            trackGroups: TrackGroupArray,
            trackSelections: TrackSelectionArray
        ) {
            // The map is cleared before anything else, so stale entries are dropped even when no
            // track info is mapped yet.
            playerBase.getTextTracks().clear()

            val trackInfo = trackSelector.currentMappedTrackInfo ?: return
            for (idx in 0 until trackInfo.rendererCount) {
                if (getRendererType(idx) != C.TRACK_TYPE_TEXT) {
                    continue
                }
                val groups = trackInfo.getTrackGroups(idx)

                for (i in 0 until groups.length) {
                    // Only the first format of each group is inspected. Groups without a label are
                    // skipped, leaving gaps in the keys.
                    val format = groups.get(i).getFormat(0)
                    if (TextUtils.isEmpty(format.label)) {
                        continue
                    }
                    // The key is the group index, the value selectTextTrack expects.
                    playerBase.getTextTracks().put(i, Pair.create(format.label, format.id))
                    // A default track is selected automatically only if none is selected yet and
                    // its label equals the source's default label.
                    if (playerBase.getSelectedTextTrack() == null &&
                        TextUtils.equals(
                            format.label,
                            (playerBase.getVideoSource() as? ExoLabeledVideoSource)?.getDefaultTextTrackLabel())
                    ) {
                        playerBase.selectTextTrack(i)
                    }
                }

                // Only the first text renderer is scanned, matching selectTextTrack.
                break
            }
        }

        override fun onPlayerStateChanged(
            eventTime: AnalyticsListener.EventTime,
            playWhenReady: Boolean,
            playbackState: Int
        ) {
            when (playbackState) {
                Player.STATE_BUFFERING -> onBufferingStarted()
                // Reaching READY both reports the size, on the first time only, and closes any
                // open buffering period. IDLE is ignored.
                Player.STATE_READY -> {
                    onPlayerReady()
                    onBufferingEnded()
                }
                Player.STATE_ENDED -> onPlaybackEnded()
                else -> {}
            }
        }

        override fun onAudioSessionId(eventTime: AnalyticsListener.EventTime, audioSessionId: Int) {
            playerBase.getStateListener()?.onAudioSessionId(playerBase, audioSessionId)
        }
    }

    fun isSizeNotified(): Boolean = sizeNotified

    fun setSizeNotified(value: Boolean) {
        sizeNotified = value
    }

    fun hasSurface(): Boolean = surface != null

    fun isEnded(): Boolean = playbackState == Player.STATE_ENDED

    /**
     * Returns isReady of the first video renderer found. It returns false when there is no video
     * renderer or when reading the renderers throws.
     */
    fun isVideoRendererReady(): Boolean {
        return try {
            renderers.forEach {
                if (it.trackType == C.TRACK_TYPE_VIDEO) {
                    return it.isReady
                }
            }
            return false
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * Counts as playing only when playback is wanted and the player is ready or buffering. Idle
     * and ended states never count, even with playWhenReady set.
     */
    fun isPlaying(): Boolean {
        return (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING)
                && playWhenReady
    }
}
