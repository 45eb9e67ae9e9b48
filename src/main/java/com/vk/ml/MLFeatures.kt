package com.vk.ml

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import com.vk.log.L
import com.vk.ml.model.HashTagsNNModel
import com.vk.ml.model.provider.ModelDtoProvider
import io.reactivex.Maybe

/**
 * The app's on-device ML features. Their models come from the provider the Application gives at start (the models
 * manager); each feature's model is built once, on first use.
 */
class MLFeatures private constructor() {

    /** The models the server offers, by feature; the ordinal is the feature's id in the models storage. */
    enum class MLFeature {
        HASHTAGS,
        BRANDS
    }

    internal var hashTagsModel: HashTagsNNModel? = null
    private var brandsModel: HashTagsNNModel? = null

    internal lateinit var modelProvider: ModelDtoProvider

    fun init(provider: ModelDtoProvider) {
        modelProvider = provider
        hashTagsModel = null
        brandsModel = null
    }

    /** The hashtags the model suggests for [bitmap]; empty while no model can be built. */
    fun getHashTags(context: Context, bitmap: Bitmap): Maybe<List<String>> =
        Maybe.fromCallable<HashTagsNNModel>(ModelInitializer(context)).map(BitmapTagsMapper(bitmap))

    companion object {
        val instance = MLFeatures()

        /**
         * The brand the brands model sees best in a camera frame ([bytes]: NV21, [width] x [height], turned
         * [rotation] degrees from upright); null when it sees none or no model can be built.
         */
        @Synchronized
        fun recognizeBrand(context: Context, bytes: ByteArray, width: Int, height: Int, rotation: Int): String? {
            val model = instance.brandsModel ?: try {
                HashTagsNNModel(context, instance.modelProvider, MLFeature.BRANDS).also { instance.brandsModel = it }
            } catch (e: Exception) {
                L.error(e)
                return null
            }
            return model.predictTags(frameBitmap(bytes, width, height, rotation)).firstOrNull()
        }

        /** The NV21 frame as an upright bitmap. */
        private fun frameBitmap(nv21: ByteArray, width: Int, height: Int, rotation: Int): Bitmap {
            val pixels = IntArray(width * height)
            val channel = { value: Float -> value.toInt().coerceIn(0, 255) }
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val luma = (nv21[y * width + x].toInt() and 0xff).toFloat()
                    val chroma = width * height + y / 2 * width + (x and 1.inv())
                    val v = (nv21[chroma].toInt() and 0xff) - 128
                    val u = (nv21[chroma + 1].toInt() and 0xff) - 128
                    pixels[y * width + x] = Color.rgb(channel(luma + 1.402f * v), channel(luma - 0.344f * u - 0.714f * v), channel(luma + 1.772f * u))
                }
            }
            val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
            if (rotation == 0) return bitmap
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, Matrix().apply { postRotate(rotation.toFloat()) }, false)
        }
    }
}
