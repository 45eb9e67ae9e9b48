/*
 * Records voice messages from a voice button. Holding the button past 300 ms opens an
 * AudioRecordVc panel and starts AudioRecorder. Its result becomes an AudioMsgTrackByRecord plus
 * an AttachAudioMsg, which is either sent or handed to the RecordListener as ready. The panel
 * calls back through RecordVcCallback to stop, cancel, play back or read timing. Shared state is
 * the last finished track, the current panel and the lock, hint and color settings, which are
 * re-applied to every panel createVc builds. The player is initialized on first playback and
 * released together with the panel.
 */
package com.vk.im.ui.components.msg_send.recording

import android.app.Activity
import android.content.ContextWrapper
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.Window

import androidx.annotation.ColorInt

import com.vk.audio.AudioMessageUtils
import com.vk.audio.AudioMsgTrackByRecord
import com.vk.audio.AudioRecorder
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.ui.R
import com.vk.im.ui.bridges.ImBridge
import com.vk.im.ui.base.Component
import com.vk.im.ui.media.audio.AudioMsgPlayer
import com.vk.im.ui.media.audio.AudioMsgPlayerListener
import com.vk.im.ui.themes.DialogThemeBinder
import com.vk.metrics.eventtracking.VkTracker
import com.vk.permission.PermissionHelper

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

/**
 * When window is null, panels are attached to activity.window; sourceId prefixes each recording
 * file name.
 */
class AudioRecordComponent @JvmOverloads constructor(
        private val activity: Activity,
        private val bridge: ImBridge,
        private val sourceId: Int,
        private val window: Window? = null,
        private val binder: DialogThemeBinder = DialogThemeBinder()
) : Component(), AudioMsgPlayerListener {
    private val recorder = AudioRecorder()
    private val player: AudioMsgPlayer = bridge.audioMsgPlayer()

    private var track: AudioMsgTrackByRecord? = null
    private val callback = RecordVcCallback()

    /**
     * Uptime in ms when recording started, used for elapsed time while recording; reset to 0 by
     * resetRecordState.
     */
    private var recordStartTime: Long = 0
    /**
     * Built as sourceId, a dash and the start time, so sourceId 5 started at uptime 12000 gives
     * "5-12000".
     */
    private var recordFileName: String = ""
    /**
     * Subscription to recorder.start, disposed and cleared in resetRecordState once a result or
     * error arrives.
     */
    private var disposable: Disposable? = null

    // Int.MIN_VALUE means no color has been set
    @ColorInt
    private var vcColor = Int.MIN_VALUE
    private var listener: RecordListener? = null
    private var contextWrapper: ContextWrapper? = null

    /**
     * Kept so that a panel created later gets the same state as one that was showing when it was
     * set.
     */
    private var locked = false
    private var hintVisible = false

    private var vc: AudioRecordVc? = null
    /**
     * Main-looper handler; removeCallbacksAndMessages(null) drops every pending post, both the
     * delayed show and the delayed restore in onShow.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Rebuilds the panel for an already finished track, showing its waveform paused; skipped when
     * the same track already has a panel.
     */
    private fun updateTrack(track: AudioMsgTrackByRecord) {
        if (this.track == track && vc != null) {
            // nothing to update
            return
        }
        this.track = track
        val vc = createVc()
        vc.show()
        vc.setPlayerState(false, track.getWaveform())
        this.vc = vc
        listener?.onRecordShown()
    }

    /**
     * State is reset first so the finished subscription is dropped. A cancelled result closes the
     * panel. Otherwise the track is built and either sent or reported as ready, leaving the panel
     * showing the waveform for playback.
     */
    private fun onRecordSucceed(result: AudioRecorder.Result) {
        resetRecordState()
        if (result.isCancelled) {
            releaseVc(true)
            listener?.onRecordFinished()
            return
        }
        AudioMessageUtils.saveRecordInfo(result.recordInfo)

        track = toTrack(result)
        val msg = toAttachAudioMsg(track!!)

        if (result.send) {
            vc?.setPlayerState(false, result.waveform)
            sendAudioMsg(msg, result.withAnimation)
        } else {
            listener?.onRecordReady(msg)
            vc?.setPlayerState(false, result.waveform)
        }

    }

    /**
     * Clearing track keeps a later stop or re-show from sending the same recording again. With
     * animation, the panel stays for the listener to animate, and nothing is notified if it has no
     * view; without animation, the panel is released.
     */
    private fun sendAudioMsg(msg: AttachAudioMsg?, withAnimation: Boolean) {
        track = null
        if (withAnimation) {
            val view = vc?.getView()
            if (view != null) {
                listener?.onRecordSentWithView(msg, view)
            }
        } else {
            listener?.onRecordSent(msg)
            releaseVc(true)
        }
    }

    private fun applyVcState(vc: AudioRecordVc) {
        vc.setLocked(locked)
        vc.setHintVisible(hintVisible)
        if (vcColor != Int.MIN_VALUE) {
            vc.setColor(vcColor)
        }
    }

    /**
     * Errors are only logged; the panel closes without any listener callback.
     */
    private fun onRecordError(error: Throwable) {
        VkTracker.logException(error)
        resetRecordState()
        releaseVc(true)
    }

    /**
     * While recording, the flags go to the recorder and the outcome arrives later in
     * onRecordSucceed. Otherwise the finished track is sent directly, or nothing happens if there
     * is none.
     */
    private fun stopRecording(send: Boolean, toPlay: Boolean, withAnimation: Boolean = false) {
        if (recorder.isRecording()) {
            recorder.stop(send, toPlay, withAnimation)
        } else {
            track ?: return
            sendAudioMsg(toAttachAudioMsg(track!!), withAnimation)
        }
    }

    /**
     * An open panel gets every touch. With no panel, DOWN schedules the panel 300 ms later and UP
     * or CANCEL before then removes it, so a quick tap opens nothing. Returns true for those three
     * actions and false for any other.
     */
    private fun shouldHandleTouch(event: MotionEvent): Boolean {
        if (vc?.isShown() == true) {
            return vc?.onTouch(event) ?: false
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> handler.postDelayed({ showRecordVc() }, 300)
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> handler.removeCallbacksAndMessages(null)
            else -> return false
        }
        return true
    }

    /**
     * Always returns true, so callers can return it as "handled"; byUser is passed through to the
     * panel's hide.
     */
    private fun cancelRecording(byUser: Boolean): Boolean {
        if (recorder.isRecording()) {
            recorder.cancel()
        }
        releaseVc(byUser)
        return true
    }

    private fun createVc(): AudioRecordVc {
        val finalWindow = window ?: activity.window
        val finalWrapper = contextWrapper
        val vc = AudioRecordVc(finalWindow, callback, finalWrapper, binder)
        applyVcState(vc)
        return vc
    }

    private fun resetRecordState() {
        disposable?.dispose()
        disposable = null
        recordFileName = ""
        recordStartTime = 0
    }

    /**
     * The previous track is dropped because a new recording replaces it. The file name is derived
     * from the same start time used for elapsed time.
     */
    private fun showRecordVc() {
        track = null
        recordStartTime = SystemClock.uptimeMillis()
        recordFileName = sourceId.toString() + "-" + recordStartTime
        val vc = createVc()
        vc.show()
        this.vc = vc
        listener?.onRecordShown()

        disposable = recorder.start(recordFileName)
                .subscribe(Consumer { result -> onRecordSucceed(result) },
                        Consumer { error -> onRecordError(error) })
    }

    private inner class RecordVcCallback : AudioRecordVc.Callback {
        override fun onStopRequested() {
            // Stops without sending, with toPlay and withAnimation set.
            stopRecording(false, true, true)
        }

        /**
         * Amplitude values are moved to the main thread, and each one pings the listener's
         * progress callback.
         */
        override fun observeProgress(time: Long, timeUnit: TimeUnit): Observable<Int> {
            return recorder.observeAmplitude(time, timeUnit)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { _ -> listener?.onRecordProgress() }
        }

        override fun onHide() {
            listener?.onRecordHide()
        }

        override fun onReleased(fromUser: Boolean) {
            listener?.onRecordReleased(fromUser)
        }

        /**
         * While recording, a tap stops and sends at once; after recording, it toggles playback of
         * the track.
         */
        override fun onTap() {
            if (recorder.isRecording()) {
                stopRecording(true, false, false)
            } else {
                togglePlayback()
            }
        }

        override fun onFinishRecord(send: Boolean) {
            stopRecording(send, true, false)
        }

        /**
         * Duration is stored in seconds (toTrack divides by 1000), so progress 0.5 on a 10 s track
         * gives 0.5 × 10 × 1000 = 5000 ms; 0 when nothing is loaded.
         */
        override fun getRecordedTime(): Long {
            if (recorder.isRecording()) {
                return SystemClock.uptimeMillis() - recordStartTime
            }
            val track = player.getCurrentTrack()
            return if (track != null) (1000 * track.getProgress() * track.getDuration()).toLong() else 0
        }

        override fun getDuration(): Long {
            if (recorder.isRecording()) {
                return SystemClock.uptimeMillis() - recordStartTime
            }
            // The component's own track wins over the player's; the seconds are converted back to
            // ms.
            val audioTrack = track ?: player.getCurrentTrack()
            return (audioTrack?.getDuration() ?: 0) * 1000L
        }

        /**
         * With no finished track, it cancels the recording and claims the touch. Otherwise it
         * hides the panel and lets the listener decide, defaulting to false.
         */
        override fun shouldInterceptTouch(): Boolean {
            // None track is recorded
            track ?: return cancelRecording(true)
            // Otherwise let it be
            vc?.hide()
            return listener?.shouldInterceptTouch() ?: false
        }

        override fun onCancel(): Boolean {
            listener?.onRecordCancelled()
            track = null
            return cancelRecording(true)
        }
    }

    /**
     * Stored for panels created later, because applyVcState re-applies it; MIN_VALUE cannot be set
     * as a real color this way.
     */
    fun setColor(@ColorInt color: Int) {
        vcColor = color
        vc?.setColor(color)
    }

    fun setContextWrapper(contextWrapper: ContextWrapper?) {
        this.contextWrapper = contextWrapper
    }

    fun setListener(listener: RecordListener) {
        this.listener = listener
    }

    fun getListener(): RecordListener? {
        return listener
    }

    /**
     * The panel is updated only for the component's own track; a missing progress counts as 0.
     */
    override fun onPlayerStateChanged(player: AudioMsgPlayer) {
        val msg = player.getCurrentTrack()
        if (track == msg && vc != null) {
            vc!!.setPlayerState(msg?.isPlaying(), msg?.getWaveform(), msg?.getProgress() ?: 0f)
        }
    }

    /**
     * The player is stopped, unsubscribed and released together with the panel, so no playback or
     * state callbacks outlive it.
     */
    fun releaseVc(byUser: Boolean = true) {
        if (player.isInitialized()) {
            player.stop()
            player.removeListener(this)
            player.release()
        }

        vc?.hide(byUser)
        vc = null
    }

    /**
     * Prefers the player's current track over the recorded one. A playing track is stopped;
     * otherwise the player is initialized on first use and plays a single-item list.
     */
    private fun togglePlayback() {
        val track = player.getCurrentTrack() ?: track
        if (track != null && track.isPlaying()) {
            player.stop()
        } else {
            track ?: return
            if (!player.isInitialized()) {
                player.init(activity)
                player.addListener(this)
            }
            player.play(listOf(track), track)
        }
    }

    /**
     * On DOWN, touch handling is passed to the microphone permission request as its action; other
     * actions go straight to shouldHandleTouch.
     */
    fun onVoiceBtnTouch(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            return PermissionHelper.requestPermissions(activity,
                    PermissionHelper.getAudioPermissions(),
                    R.string.vkim_permissions_microphone,
                    R.string.vkim_permissions_microphone,
                    { shouldHandleTouch(event) })
        } else {
            return shouldHandleTouch(event)
        }
    }

    fun setHintVisible(hintVisible: Boolean) {
        this.hintVisible = hintVisible
        vc?.setHintVisible(hintVisible)
    }

    fun setLocked(locked: Boolean) {
        this.locked = locked
        vc?.setLocked(locked)
    }

    /**
     * After 200 ms, an existing finished track gets its panel back through updateTrack.
     */
    override fun onShow() {
        super.onShow()

        AudioMessageUtils.getSession().attach(activity, "")

        handler.postDelayed({
            track?.let { updateTrack(it) }
        }, 200)
    }

    /**
     * Pending posts are dropped first so no panel appears after hiding. An active recording is
     * stopped, and it is sent only if the panel was visible to the user. Then the player and the
     * panel are released.
     */
    override fun onHide() {
        handler.removeCallbacksAndMessages(null)
        AudioMessageUtils.getSession().detach(activity)

        if (recorder.isRecording()) {
            val toSend = vc?.isVisibleToUser() ?: false
            stopRecording(toSend, false, false)
        }
        if (player.isInitialized()) {
            player.stop()
            player.release()
            player.removeListener(this)
        }
        cancelRecording(false)
        vc = null
    }

    companion object {

        private fun toTrack(result: AudioRecorder.Result): AudioMsgTrackByRecord {
            val track = AudioMsgTrackByRecord()
            track.setLocalFileUri(Uri.fromFile(result.file)
                    .toString())
            // Integer division truncates, so a duration of 2900 becomes 2.
            track.setDuration((result.duration / 1000).toInt())
            track.setWaveform(result.waveform)
            return track
        }

        private fun toAttachAudioMsg(track: AudioMsgTrackByRecord): AttachAudioMsg {
            val msg = AttachAudioMsg()
            msg.setLocalFileUri(track.getLocalFileUri())
            msg.setDuration(track.getDuration())
            msg.setWaveform(track.getWaveform())
            return msg
        }
    }

    /**
     * onRecordHide, onRecordSent and onRecordSentWithView default to doing nothing; the other
     * methods must be implemented.
     */
    interface RecordListener {

        fun onRecordHide() {}

        fun onRecordProgress()

        fun onRecordShown()

        fun onRecordCancelled()

        fun onRecordFinished()

        fun onRecordReleased(fromUser: Boolean)

        fun onRecordReady(msg: AttachAudioMsg?)

        fun onRecordSent(msg: AttachAudioMsg?) {}

        fun onRecordSentWithView(msg: AttachAudioMsg?, view: View) {}

        fun shouldInterceptTouch(): Boolean
    }
}
