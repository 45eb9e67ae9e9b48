package com.vk.media.camera.qrcode

import android.graphics.Bitmap
import com.google.zxing.ResultPoint
import com.google.zxing.client.result.ParsedResult

/** What is found in camera frames. */
object CameraQRDecoderCallback {

    /** A thing found: what it is, where in the frame, the frame if kept, and the raw text. */
    class DecodeResult(val result: ParsedResult, val points: Array<ResultPoint>, val frame: Bitmap?, val text: String)
}

/** Listeners of what is found in camera frames. */
object CameraQRUtils {

    interface OnDecodeResultListener {
        fun onDecodeResult(result: CameraQRDecoderCallback.DecodeResult)
    }

    interface OnDecodeResultListenerExtended : OnDecodeResultListener {
        /** Whether frames should be looked at now. */
        fun shouldDecode(): Boolean
    }
}
