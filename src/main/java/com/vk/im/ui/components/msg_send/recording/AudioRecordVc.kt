package com.vk.im.ui.components.msg_send.recording

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Canvas
import android.graphics.Paint
import android.text.format.DateUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.vk.core.util.Screen
import com.vk.core.util.resolveColor
import com.vk.extensions.setVisible
import com.vk.im.ui.R
import com.vk.im.ui.themes.DialogThemeBinder
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * The voice recording overlay over [window]'s content: a bar at its bottom with the time, the loudness, a hint and
 * the buttons of its state.
 *  - Held (the voice button pressed, its touches handed to [onTouch]): a slide left cancels, a slide up locks; the
 *    release finishes the record, sent when it lasted [MIN_SEND_MS] ms, else kept to play.
 *  - Locked: the record goes on; Stop keeps it to play, Send sends it, Cancel drops it.
 *  - Kept ([setPlayerState]): its waveform and time, Play/Pause, Send and Cancel.
 * A touch outside the bar goes on to the screen unless [Callback.shouldInterceptTouch] takes it.
 */
class AudioRecordVc(private val window: Window, private val callback: Callback, contextWrapper: ContextWrapper?,
                    binder: DialogThemeBinder) {

    interface Callback {
        fun onStopRequested()

        /** The loudness (0..32767) every [time]. */
        fun observeProgress(time: Long, timeUnit: TimeUnit): Observable<Int>

        fun onHide()

        fun onReleased(fromUser: Boolean)

        fun onTap()

        /** The record is finished: to be sent when [send], else kept. */
        fun onFinishRecord(send: Boolean)

        /** In ms. */
        fun getRecordedTime(): Long

        fun getDuration(): Long

        fun shouldInterceptTouch(): Boolean

        fun onCancel(): Boolean
    }

    private val context: Context = contextWrapper ?: window.context
    private val root = FrameLayout(context)
    private val bar = LinearLayout(context)
    private val level = View(context)
    private val time = TextView(context)
    private val waveform = WaveformView(context)
    private val hint = TextView(context)
    private val cancel = button(R.string.vkim_record_cancel) { callback.onCancel() }
    private val stop = button(R.string.vkim_record_stop) { callback.onStopRequested() }
    private val play = button(R.string.vkim_record_play) { callback.onTap() }
    private val send = button(R.string.vkim_send) { if (recording) callback.onTap() else callback.onFinishRecord(true) }
    private var recording = true
    private var locked = false
    private var hintVisible = false
    private var progress: Disposable? = null

    init {
        hint.setText(R.string.vkim_record_hint)
        setColor(ContextCompat.getColor(context, R.color.vkim_record))
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.isClickable = true
        bar.setBackgroundColor(context.resolveColor(R.attr.background_content))
        bar.addView(level, Screen.dp(12), Screen.dp(12))
        bar.addView(time)
        time.setPadding(Screen.dp(8), 0, Screen.dp(8), 0)
        bar.addView(waveform, LinearLayout.LayoutParams(0, Screen.dp(32), 1f))
        bar.addView(hint, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        listOf(cancel, stop, play, send).forEach { bar.addView(it) }
        bar.setPadding(Screen.dp(8), Screen.dp(8), Screen.dp(8), Screen.dp(8))
        root.addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        root.setOnTouchListener { _, event -> event.actionMasked == MotionEvent.ACTION_DOWN && callback.shouldInterceptTouch() }
    }

    private fun button(text: Int, onClick: () -> Unit) = Button(context).apply {
        setText(text)
        minWidth = 0
        setOnClickListener { onClick() }
    }

    private fun apply() {
        val held = recording && !locked
        level.setVisible(recording)
        hint.setVisible(held && hintVisible)
        waveform.setVisible(!recording)
        cancel.setVisible(!held)
        stop.setVisible(recording && locked)
        play.setVisible(!recording)
        send.setVisible(!held)
    }

    fun show() {
        if (root.parent == null) {
            window.decorView.findViewById<ViewGroup>(android.R.id.content).addView(root)
        }
        root.visibility = View.VISIBLE
        if (recording && progress == null) {
            progress = callback.observeProgress(PROGRESS_MS, TimeUnit.MILLISECONDS).subscribe { amplitude ->
                time.text = DateUtils.formatElapsedTime(callback.getRecordedTime() / 1000)
                level.alpha = 0.3f + 0.7f * amplitude / 32767
            }
        }
        apply()
    }

    /** Hides the overlay for now; [show] brings it back. */
    fun hide() {
        root.visibility = View.GONE
        callback.onHide()
    }

    /** Removes the overlay. */
    fun hide(byUser: Boolean) {
        progress?.dispose()
        (root.parent as? ViewGroup)?.removeView(root)
        callback.onReleased(byUser)
    }

    /** Shows the kept record: playing or not, its waveform and the part played. */
    fun setPlayerState(playing: Boolean?, waveform: ByteArray?, progress: Float = 0f) {
        recording = false
        this.progress?.dispose()
        this.waveform.waveform = waveform ?: ByteArray(0)
        this.waveform.progress = progress
        this.waveform.invalidate()
        play.setText(if (playing == true) R.string.vkim_record_pause else R.string.vkim_record_play)
        time.text = DateUtils.formatElapsedTime((if (playing == true) callback.getRecordedTime() else callback.getDuration()) / 1000)
        apply()
    }

    fun getView(): View? = bar

    fun isShown(): Boolean = root.parent != null && root.visibility == View.VISIBLE

    fun isVisibleToUser(): Boolean = root.isShown

    /** A touch of the held voice button; false once the record is locked or kept. */
    fun onTouch(event: MotionEvent): Boolean {
        if (!recording || locked) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> when {
                event.x < -Screen.dp(SLIDE_DP) -> callback.onCancel()
                event.y < -Screen.dp(SLIDE_DP) -> setLocked(true)
            }
            MotionEvent.ACTION_UP -> callback.onFinishRecord(callback.getRecordedTime() >= MIN_SEND_MS)
            MotionEvent.ACTION_CANCEL -> callback.onCancel()
        }
        return true
    }

    fun setLocked(locked: Boolean) {
        this.locked = locked
        apply()
    }

    fun setHintVisible(visible: Boolean) {
        hintVisible = visible
        apply()
    }

    fun setColor(color: Int) {
        level.setBackgroundColor(color)
        waveform.played.color = color
    }

    /** A voice message's waveform (levels 0..31) as bars, the part played in the record's colour. */
    private class WaveformView(context: Context) : View(context) {
        var waveform = ByteArray(0)
        var progress = 0f
        val played = Paint()
        private val rest = Paint().apply { color = ContextCompat.getColor(context, R.color.vkim_waveform) }

        override fun onDraw(canvas: Canvas) {
            val step = width.toFloat() / maxOf(waveform.size, 1)
            waveform.forEachIndexed { i, level ->
                val h = maxOf(2f, height * level / 31f)
                canvas.drawRect(i * step, (height - h) / 2, i * step + step * 0.6f, (height + h) / 2,
                    if (i < progress * waveform.size) played else rest)
            }
        }
    }

    companion object {
        const val PROGRESS_MS = 100L
        const val MIN_SEND_MS = 1000L
        const val SLIDE_DP = 80
    }
}
