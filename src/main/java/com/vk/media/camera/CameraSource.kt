package com.vk.media.camera

import android.graphics.Bitmap
import android.hardware.Camera

/** Listeners of the camera's pictures. */
object CameraUtils {

    interface PictureListener {
        /** A picture was taken: its [preview], if made, and its JPEG [bytes]. */
        fun onPicture(preview: Bitmap?, bytes: ByteArray?)
    }
}

/** The device's back camera: its preview frames (NV21) go to [frameListener], and it takes pictures. */
@Suppress("DEPRECATION")
class CameraSource(private val frameListener: FrameListener) : Camera.PreviewCallback {

    interface FrameListener {
        /** A preview frame of [width] x [height], turned [rotation] degrees from upright. */
        fun onFrame(bytes: ByteArray?, width: Int, height: Int, rotation: Int)
    }

    private var camera: Camera? = null
    private var rotation = 0

    fun start() {
        val camera = Camera.open() ?: return
        if (Camera.getNumberOfCameras() > 0) {
            rotation = Camera.CameraInfo().also { Camera.getCameraInfo(0, it) }.orientation
        }
        camera.setPreviewCallback(this)
        camera.startPreview()
        this.camera = camera
    }

    override fun onPreviewFrame(data: ByteArray?, camera: Camera) {
        val size = camera.parameters.previewSize
        frameListener.onFrame(data, size.width, size.height, rotation)
    }

    fun takePicture(listener: CameraUtils.PictureListener) {
        camera?.takePicture(null, null, PictureCallbackAdapter(listener))
    }

    fun stop() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }
}
