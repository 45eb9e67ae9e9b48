package com.vk.ml.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.vk.ml.MLFeatures
import com.vk.ml.model.provider.ModelDtoProvider
import org.json.JSONObject
import org.tensorflow.lite.Interpreter
import java.io.File

/**
 * The network that suggests hashtags for a picture, built from the stored hashtags model (or labels a picture by
 * another stored model of the same form, such as the brands model: [feature]). Its meta (JSON) gives
 * `input_size` (the side of the square RGB input), `labels` (one tag per output) and `threshold` (the least score a
 * tag needs). Throws when no model is stored or it can't be read.
 */
class HashTagsNNModel(
    context: Context,
    provider: ModelDtoProvider,
    feature: MLFeatures.MLFeature = MLFeatures.MLFeature.HASHTAGS
) {

    private val interpreter: Interpreter
    private val inputSize: Int
    private val labels: List<String>
    private val threshold: Float

    init {
        val dto = provider.getModelDto(feature)
            ?: throw IllegalStateException("No $feature model stored")
        val meta = JSONObject(dto.meta)
        inputSize = meta.getInt("input_size")
        val labelsJson = meta.getJSONArray("labels")
        labels = (0 until labelsJson.length()).map { labelsJson.getString(it) }
        threshold = meta.getDouble("threshold").toFloat()
        interpreter = Interpreter(File(dto.modelPath))
    }

    /** The labels scoring at least the threshold, best first. */
    @Synchronized
    fun predictTags(bitmap: Bitmap): List<String> {
        val output = arrayOf(FloatArray(labels.size))
        interpreter.run(arrayOf(toInput(bitmap)), output)
        return labels.indices.filter { output[0][it] >= threshold }
            .sortedByDescending { output[0][it] }
            .map { labels[it] }
    }

    /** The bitmap sampled to inputSize x inputSize, as R, G, B in 0..1 for each pixel, row by row. */
    private fun toInput(bitmap: Bitmap): FloatArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val input = FloatArray(inputSize * inputSize * 3)
        for (y in 0 until inputSize) {
            for (x in 0 until inputSize) {
                val pixel = pixels[y * bitmap.height / inputSize * bitmap.width + x * bitmap.width / inputSize]
                val i = (y * inputSize + x) * 3
                input[i] = Color.red(pixel) / 255f
                input[i + 1] = Color.green(pixel) / 255f
                input[i + 2] = Color.blue(pixel) / 255f
            }
        }
        return input
    }
}
