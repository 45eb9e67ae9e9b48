/*
 * Runs the models manager against a local API server whose store starts with an empty ml_models
 * list. It covers first downloads, meta-only updates, features the server drops, a failed download
 * in a queue, startup without updates, and the hashtags feature reading a tiny linear model. Each
 * test first puts zips in the served folder with model(), then lists them with serve(). It then
 * calls update(), which asks for the list and runs the main looper until the expected state
 * appears.
 */
package com.vk.ml

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.preference.PreferenceManager
import com.vk.api.base.ApiRequest
import com.vtosters.lite.zip
import core.utils.io.files.FileUtils
import localapi.LocalApiServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File

/** The models the app starts with: updates from the local API server, and the hashtags model built on them. */
@RunWith(RobolectricTestRunner::class)
class MLModelsTest {

    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var server: LocalApiServer

    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = MLFeatures.instance.modelProvider as ModelsManager
    /**
     * These getters re-read the manager on each access, so assertions see the latest stored entry,
     * or null when the feature has none.
     */
    private val hashTags get() = manager.getModelDto(MLFeatures.MLFeature.HASHTAGS)
    private val brands get() = manager.getModelDto(MLFeatures.MLFeature.BRANDS)

    @Before
    fun startServer() {
        // A fresh store file per test means no model list carries over between tests.
        val store = temp.newFile("store.json").apply { writeText("""{"ml_models": []}""") }
        server = LocalApiServer(store, temp.newFolder("files"))
        // The API host must point at this server before any requestModels call.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ApiRequest.HOST_SETTING, server.url).commit()
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun newModelIsDownloadedUnzippedAndStored() {
        serve(model("hashtags", 3, 2))
        update { hashTags != null }
        // The stored model is named after the .bin inside its zip, and the meta is the text of the
        // meta zip's json ("meta 2" by default).
        assertEquals(MLModelDto(0, File(FileUtils.getModelsDir(), "hashtags-3.bin").absolutePath, 3, "meta 2", 2), hashTags)
        assertEquals("model 3", File(hashTags!!.modelPath).readText())
        // Only the model stays: the zips, the temp files and the meta file are gone.
        assertEquals(listOf("hashtags-3.bin"), FileUtils.getModelsDir().list()!!.toList())
        assertTrue(manager.isReady)
    }

    @Test
    fun changedMetaIsTheOnlyDownload() {
        serve(model("hashtags", 3, 2))
        update { hashTags != null }
        // With the model zip gone, refetching version 3 would fail, so the passing checks below
        // show that only the meta was downloaded.
        File(server.filesDir, "hashtags-3.zip").delete()
        serve(model("hashtags", 3, 5))
        // hashTags is already non-null here, so the wait is on the meta version instead.
        update { hashTags!!.metaVersion == 5 }
        assertEquals("meta 5", hashTags!!.meta)
        assertEquals(3, hashTags!!.modelVersion)
        assertTrue(File(hashTags!!.modelPath).exists())
    }

    @Test
    fun droppedFeatureIsRemovedWithItsFile() {
        serve(model("hashtags", 3, 2))
        update { hashTags != null }
        val oldFile = File(hashTags!!.modelPath)
        // The new list holds only brands, which drops hashtags.
        serve(model("brands", 1, 1))
        update { brands != null }
        assertNull(hashTags)
        assertFalse(oldFile.exists())
    }

    @Test
    fun failedDownloadDropsItsFilesAndTheQueueGoesOn() {
        // hashtags comes first in the queue and its zip is deleted, so its download fails. brands,
        // listed after it, must still arrive.
        serve(model("hashtags", 3, 2), model("brands", 1, 1))
        File(server.filesDir, "hashtags-3.zip").delete()
        update { brands != null }
        assertNull(hashTags)
        // Only leftover .tmp files are checked, since brands' own model stays in the folder.
        assertEquals(emptyList<String>(), FileUtils.getModelsDir().list()!!.filter { it.endsWith(".tmp") })
    }

    @Test
    fun withUpdatesOffStoredModelsAreReadyAtOnce() {
        serve(model("hashtags", 3, 2))
        // With false the server is not asked, so the manager is ready at once with what is stored:
        // nothing yet, although the server lists a model.
        manager.requestModels(false)
        assertTrue(manager.isReady)
        assertNull(hashTags)
    }

    @Test
    fun hashTagsComeFromTheStoredModelOnceThereIsOne() {
        // A 4x4 bitmap of one colour, 16 pixels in all.
        val colour = { c: Int -> Bitmap.createBitmap(IntArray(16) { c }, 4, 4, Bitmap.Config.ARGB_8888) }
        val tags = { c: Int -> MLFeatures.instance.getHashTags(app, colour(c)).blockingGet() }
        // Before any hashtags model is stored the result is null, not an empty list.
        assertNull(tags(Color.RED))

        // 2x2 RGB input; #red sums the red values, #blue the blue ones.
        val weights = listOf(0, 2).map { channel -> FloatArray(12) { if (it % 3 == channel) 2f else 0f } }
        // Same layout as the camera test's brands blob: input and output counts, the two weight
        // rows, then the biases.
        val network = ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).run {
                writeInt(12)
                writeInt(2)
                weights.forEach { row -> row.forEach { writeFloat(it) } }
                repeat(2) { writeFloat(-4f) }
            }
        }.toByteArray()
        val meta = JSONObject().put("input_size", 2).put("labels", JSONArray(listOf("#red", "#blue"))).put("threshold", 0.5)
        serve(model("hashtags", 1, 1, network, meta.toString()))
        update { hashTags != null }

        assertEquals(listOf("#red"), tags(Color.RED))
        assertEquals(listOf("#blue"), tags(Color.BLUE))
        // Red 255 and blue 200 both push their labels past the threshold, and the tags come out in
        // label order.
        assertEquals(listOf("#red", "#blue"), tags(Color.rgb(255, 0, 200)))
        // Green feeds neither row, so with a model present the answer is an empty list rather than
        // null.
        assertEquals(emptyList<String>(), tags(Color.GREEN))
    }

    /** Puts the model and meta zips in the served folder and returns the model's store entry. */
    private fun model(
        feature: String, modelVersion: Int, metaVersion: Int,
        network: ByteArray = "model $modelVersion".toByteArray(), meta: String = "meta $metaVersion"
    ): JSONObject {
        // Zip names carry feature and version; the entry names are what ends up unpacked, for
        // example hashtags-3.bin.
        zip(server.filesDir, "$feature-$modelVersion.zip", "$feature-$modelVersion.bin", network)
        zip(server.filesDir, "$feature-meta-$metaVersion.zip", "$feature-meta.json", meta.toByteArray())
        return JSONObject().put("feature", feature)
            .put("model_version", modelVersion).put("model_url", "$feature-$modelVersion.zip")
            .put("meta_version", metaVersion).put("meta_url", "$feature-meta-$metaVersion.zip")
    }

    private fun serve(vararg models: JSONObject) {
        // The whole list is replaced on each call, so a model not passed here is no longer served.
        synchronized(server.store) { server.store.put("ml_models", JSONArray(models.toList())) }
    }

    /** Asks for the model list as the app does, and waits for the downloads to bring [done]. */
    private fun update(done: () -> Boolean) {
        manager.requestModels(true)
        // A 10-second deadline makes a stuck update fail with a message instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("update not done in time", System.currentTimeMillis() < end)
            // Idling the main looper runs the callbacks posted by the downloads; the sleep gives
            // other threads time to progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
