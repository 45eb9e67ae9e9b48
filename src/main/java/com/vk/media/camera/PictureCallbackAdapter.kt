/*
 * Adapts android.hardware.Camera picture callbacks to a PictureListener, passing null and the
 * captured bytes.
 */
package com.vk.media.camera

import android.hardware.Camera

internal class PictureCallbackAdapter(private val listener: CameraUtils.PictureListener) : Camera.PictureCallback {
    override fun onPictureTaken(bytes: ByteArray?, camera: Camera?) {
        listener.onPicture(null, bytes)
    }
}
