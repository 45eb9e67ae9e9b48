/*
 * Samples camera preview frames and runs brand recognition on a background HandlerThread,
 * reporting non-empty results to the listener on the main thread as text decode results. start()
 * must come first: it creates the worker handler, and post silently drops work while that handler
 * is null. shouldProcessFrame throttles by frame count, by the busy flag and by a pause window.
 * onFrame sets that window to 5 seconds on the frame after a success. stop() ends the thread and
 * clears the listener and flags.
 */
package com.vk.media.camera.m

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.google.zxing.ResultPoint
import com.google.zxing.client.result.ParsedResultType
import com.vk.log.L
import com.vk.media.camera.CameraSource
import com.vk.media.camera.qrcode.CameraQRDecoderCallback
import com.vk.media.camera.qrcode.CameraQRUtils
import com.vk.ml.MLFeatures

open class CameraMLBrandsCallback(private val context: Context) : CameraSource.FrameListener {

    private var listener: CameraQRUtils.OnDecodeResultListener? = null
    private var busy: Boolean = false
    private var frameCounter: Int = 0
    private var resultFound = false
    private var pauseUntil: Long = 0
    private var mainHandler: Handler = Handler(Looper.getMainLooper())
    private var handlerThread: HandlerThread? = null
    private var workerHandler: Handler? = null
    private var frameInterval = 15

    fun start(listener: CameraQRUtils.OnDecodeResultListener?) {
        this.listener = listener
        // Starting the counter at the interval lets the first shouldProcessFrame call pass at
        // once.
        frameCounter = frameInterval
        handlerThread = HandlerThread("brands_recognition")
        handlerThread?.start()
        workerHandler = Handler(handlerThread!!.looper)
    }

    override fun onFrame(bytes: ByteArray?, w: Int, h: Int, rotation: Int) {
        bytes ?: return
        // Only extended listeners are served, since their shouldDecode gates each frame.
        val listener = this.listener as? CameraQRUtils.OnDecodeResultListenerExtended ?: return
        if (listener.shouldDecode()) {
            if (resultFound) {
                // post pause after successful recognition
                pauseUntil = System.currentTimeMillis() + 5000L
                resultFound = false
                return
            }
            busy = true
            post(Runnable {
                val result = MLFeatures.recognizeBrand(appContext, bytes, w, h, rotation)

                if (!result.isNullOrEmpty()) {
                    val textResult = RecognizedTextResult(result, ParsedResultType.TEXT)
                    resultFound = true
                    mainHandler.post {
                        // The listener is read at delivery time, so a result arriving after stop()
                        // finds a null listener and is dropped.
                        this@CameraMLBrandsCallback.listener?.onDecodeResult(
                                CameraQRDecoderCallback.DecodeResult(textResult, arrayOf<ResultPoint>(), null, "")
                        )
                        busy = false
                    }
                }
                busy = false
            })
        }
    }

    fun shouldProcessFrame(): Boolean {
        // With an interval of 15, counter values 0-14 are skipped and 15 passes, so one call in 16
        // is accepted; an interval of 30 accepts one in 31.
        if (frameCounter++ < frameInterval) {
            return false
        }
        frameCounter = 0
        if (busy) {
            L.log("Dropping frame")
            return false
        } else if (System.currentTimeMillis() <= pauseUntil) {
            return false
        }
        return true
    }

    val appContext: Context
        get() = context

    fun stop() {
        // quitSafely lets messages that are already due run, and join waits for the thread to
        // finish before state is cleared.
        handlerThread?.quitSafely()
        try {
            handlerThread?.join()
            handlerThread = null
        } catch (e: InterruptedException) {
        }

        workerHandler = null
        listener = null
        resultFound = false
        busy = false
    }

    private fun post(runnable: Runnable) {
        synchronized(this) {
            if (workerHandler != null) {
                workerHandler?.post(runnable)
            }
        }
    }

    fun setLowFrequency(lowFrequency: Boolean) {
        frameInterval = if (lowFrequency) {
            30
        } else {
            15
        }
    }

}
