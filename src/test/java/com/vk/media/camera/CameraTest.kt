/*
 * Checks the camera screen from end to end. A brands model is put on the test's server and fetched
 * through the models manager, and a one-colour preview frame is pushed into the shadowed camera.
 * The screen must then name the brand whose score passes the threshold. Taking a picture must then
 * save exactly one file. The model's network is a byte blob written here, with weights chosen so
 * the expected label can be worked out by hand.
 */
package com.vk.media.camera

import android.hardware.Camera
import com.vk.libvideo.VideoTestSupport
import com.vk.ml.MLFeatures
import com.vk.ml.ModelsManager
import com.vtosters.lite.zip
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/** The camera screen, opened from the launcher: brands found in the camera's frames, pictures taken. */
@RunWith(RobolectricTestRunner::class)
class CameraTest {

    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var app: VideoTestSupport

    @Before
    fun start() {
        app = VideoTestSupport(temp, "{}")
    }

    @After
    fun stop() = app.stop()

    /** Serves a brands model of 2x2 RGB input: "RedCo" sums the red values, "BlueCo" the blue ones. */
    private fun serveBrandsModel() {
        // The blob holds the input count (12, that is 2x2 pixels times 3 channels) and the output
        // count (2, one per label). Then come one row of 12 weights per label, and after that the
        // 2 biases.
        val network = ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).run {
                writeInt(12)
                writeInt(2)
                // Row 0 weighs every red value 2 and row 2 every blue value, so each label's sum
                // is twice its channel summed over the four pixels.
                listOf(0, 2).forEach { channel -> repeat(12) { writeFloat(if (it % 3 == channel) 2f else 0f) } }
                // With a bias of -4, a label's output is above zero only when its channel's
                // weighted sum exceeds 4.
                repeat(2) { writeFloat(-4f) }
            }
        }.toByteArray()
        // Labels are matched to output rows by position, and 0.5 is the score a label must pass.
        val meta = JSONObject().put("input_size", 2).put("labels", JSONArray(listOf("RedCo", "BlueCo"))).put("threshold", 0.5)
        // The store entry below names these zips by file name within the served folder; the .bin
        // and .json names are the entries inside them.
        zip(app.server.filesDir, "brands-1.zip", "brands-1.bin", network)
        zip(app.server.filesDir, "brands-meta-1.zip", "brands-meta.json", meta.toString().toByteArray())
        synchronized(app.server.store) {
            app.server.store.put("ml_models", JSONArray().put(JSONObject().put("feature", "brands")
                .put("model_version", 1).put("model_url", "brands-1.zip").put("meta_version", 1).put("meta_url", "brands-meta-1.zip")))
        }
        val manager = MLFeatures.instance.modelProvider as ModelsManager
        manager.requestModels(true)
        // Without this wait the screen could open before the model is stored and find no brand.
        app.waitFor { manager.getModelDto(MLFeatures.MLFeature.BRANDS) != null }
    }

    /** A 640x480 NV21 frame of one colour (Y, U, V). */
    private fun frame(y: Int, u: Int, v: Int) = ByteArray(640 * 480 * 3 / 2) { i ->
        (if (i < 640 * 480) y else if ((i - 640 * 480) % 2 == 0) v else u).toByte()
    }

    @Test
    fun brandIsFoundInFramesAndPicturesAreSaved() {
        serveBrandsModel()
        // "Camera" is the launcher entry's visible text.
        val screen = app.openFromLauncher<CameraFragment>("Camera")
        // Reflection reaches the private camera field of the screen's source, because the preview
        // callback can only be fired through the framework Camera's shadow.
        val camera = CameraSource::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(screen.source) as Camera
        shadowOf(camera).invokePreviewCallback(frame(81, 90, 240))
        // The result label is filled in asynchronously, so the test polls until it names RedCo.
        app.waitFor { screen.result.text.toString() == "Brand: RedCo" }

        app.click(screen.requireView(), "Take picture")
        // The saved name is picture_ plus digits, and the test expects 0 bytes from the shadowed
        // camera.
        assertTrue(screen.picture.text.toString().matches(Regex("Saved picture_\\d+\\.jpg \\(0 bytes\\)")))
        // Exactly one picture file must exist, so a single tap saves a single picture.
        assertEquals(1, screen.requireContext().filesDir.list()!!.count { it.startsWith("picture_") })
    }
}
