package com.vk.audio

import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.vk.core.util.AppContextHolder
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Records the microphone with Android's MediaRecorder to an AAC file in the cache folder. [start] gives the
 * record's [Result] once [stop] or [cancel] ends it (a cancelled record's file is deleted); while it runs, its
 * loudness is sampled every [SAMPLE_MS] ms for the waveform and for [observeAmplitude].
 */
class AudioRecorder {
    /** A record: its file, duration (ms), waveform (levels 0..31), and what its stop asked for. */
    class Result(val file: File, val duration: Long, val waveform: ByteArray, val recordInfo: String,
                 val send: Boolean, val withAnimation: Boolean, val isCancelled: Boolean)

    private var recorder: MediaRecorder? = null
    private var result: SingleSubject<Result>? = null
    private var file: File? = null
    private var startTime = 0L
    private val levels = ArrayList<Int>()
    private val handler = Handler(Looper.getMainLooper())
    private val sampler = object : Runnable {
        override fun run() {
            levels.add((recorder ?: return).maxAmplitude)
            handler.postDelayed(this, SAMPLE_MS)
        }
    }

    fun isRecording(): Boolean = recorder != null

    /** Starts recording to `<fileName>.m4a` (a record running is cancelled first); fails when the microphone can't record. */
    fun start(fileName: String): Single<Result> {
        cancel()
        val file = File(AppContextHolder.context.cacheDir, "$fileName.m4a")
        val recorder = MediaRecorder()
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setOutputFile(file.path)
            recorder.prepare()
            recorder.start()
        } catch (e: Exception) {
            recorder.release()
            return Single.error(e)
        }
        this.recorder = recorder
        this.file = file
        startTime = SystemClock.uptimeMillis()
        levels.clear()
        handler.postDelayed(sampler, SAMPLE_MS)
        return SingleSubject.create<Result>().also { result = it }
    }

    /** Ends the record; its result carries [send] and [withAnimation]. The file is kept for playing either way ([toPlay]). */
    fun stop(send: Boolean, toPlay: Boolean, withAnimation: Boolean) = finish(send, withAnimation, false)

    fun cancel() = finish(send = false, withAnimation = false, cancelled = true)

    private fun finish(send: Boolean, withAnimation: Boolean, cancelled: Boolean) {
        val recorder = recorder ?: return
        val file = file!!
        val result = result!!
        this.recorder = null
        this.result = null
        handler.removeCallbacks(sampler)
        val duration = SystemClock.uptimeMillis() - startTime
        try {
            recorder.stop()
        } catch (e: RuntimeException) {
            // Stopped before any sound was written: there is no record.
            if (!cancelled) {
                recorder.release()
                file.delete()
                result.onError(e)
                return
            }
        }
        recorder.release()
        if (cancelled) file.delete()
        result.onSuccess(Result(file, duration, waveform(), "${file.name}, $duration ms, ${levels.size} samples",
            send, withAnimation, cancelled))
    }

    /** The sampled levels in at most [WAVEFORM_SIZE] bars, each 0..31 against the loudest. */
    private fun waveform(): ByteArray {
        if (levels.isEmpty()) return ByteArray(0)
        val loudest = maxOf(levels.max(), 1)
        val bars = minOf(levels.size, WAVEFORM_SIZE)
        return ByteArray(bars) { i ->
            (levels.subList(i * levels.size / bars, (i + 1) * levels.size / bars).max() * 31 / loudest).toByte()
        }
    }

    /** The latest loudness (0..32767) every [time], on the main thread. */
    fun observeAmplitude(time: Long, unit: TimeUnit): Observable<Int> = Observable.create { emitter ->
        val tick = object : Runnable {
            override fun run() {
                emitter.onNext(levels.lastOrNull() ?: 0)
                handler.postDelayed(this, unit.toMillis(time))
            }
        }
        handler.postDelayed(tick, unit.toMillis(time))
        emitter.setCancellable { handler.removeCallbacks(tick) }
    }

    companion object {
        const val SAMPLE_MS = 100L
        const val WAVEFORM_SIZE = 64
    }
}
