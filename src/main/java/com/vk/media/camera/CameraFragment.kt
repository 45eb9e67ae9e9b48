/*
 * Builds the camera screen's views in code and connects it to the camera source, the brands
 * callback and picture taking. The source and the callback run only between onResume and onPause.
 * Preview frames reach the callback through onFrame only when it asks for one. A find arrives in
 * onDecodeResult and replaces the status text, and a finished picture arrives in onPicture.
 */
package com.vk.media.camera

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.core.fragments.FragmentImpl
import com.vk.media.camera.m.CameraMLBrandsCallback
import com.vk.media.camera.qrcode.CameraQRDecoderCallback
import com.vk.media.camera.qrcode.CameraQRUtils
import com.vtosters.lite.R
import java.io.File

/**
 * The camera screen: the camera's frames go, throttled, to brand recognition, and a brand found is shown; a button
 * takes a picture, which is saved in the app's files.
 */
class CameraFragment : FragmentImpl(), CameraSource.FrameListener, CameraQRUtils.OnDecodeResultListenerExtended,
    CameraUtils.PictureListener {

    val source = CameraSource(this)
    /**
     * Set in onCreateView, and the lifecycle methods and onFrame read it, so they must run after
     * the view is created.
     */
    lateinit var brands: CameraMLBrandsCallback
    lateinit var result: TextView
    lateinit var picture: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        brands = CameraMLBrandsCallback(requireContext().applicationContext)
        result = TextView(requireContext()).apply { setText(R.string.camera_point_at_brand) }
        picture = TextView(requireContext())
        val take = Button(requireContext()).apply {
            setText(R.string.camera_take_picture)
            setOnClickListener { source.takePicture(this@CameraFragment) }
        }
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(result)
            addView(take)
            addView(picture)
        }
    }

    override fun onResume() {
        super.onResume()
        // The callback starts before the camera and stops after it, so no frame reaches a stopped
        // callback.
        brands.start(this)
        source.start()
    }

    override fun onPause() {
        super.onPause()
        source.stop()
        brands.stop()
    }

    override fun onFrame(bytes: ByteArray?, width: Int, height: Int, rotation: Int) {
        if (brands.shouldProcessFrame()) brands.onFrame(bytes, width, height, rotation)
    }

    /**
     * True only while resumed, which is the same span in which the camera runs.
     */
    override fun shouldDecode() = isResumed

    override fun onDecodeResult(result: CameraQRDecoderCallback.DecodeResult) {
        this.result.text = getString(R.string.camera_brand_found, result.result.displayResult)
    }

    override fun onPicture(preview: Bitmap?, bytes: ByteArray?) {
        // Without JPEG bytes nothing is saved, and the label keeps its old text.
        bytes ?: return
        // The file is named by the current time in milliseconds, and writeBytes replaces any file
        // that already has that name.
        val file = File(requireContext().filesDir, "picture_${System.currentTimeMillis()}.jpg")
        file.writeBytes(bytes)
        picture.text = getString(R.string.camera_picture_saved, file.name, bytes.size)
    }
}
