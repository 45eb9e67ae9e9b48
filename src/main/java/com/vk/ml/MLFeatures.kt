package com.vk.ml

import android.content.Context
import android.graphics.Bitmap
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

    private var hashTagsModel: HashTagsNNModel? = null

    private lateinit var modelProvider: ModelDtoProvider

    fun init(provider: ModelDtoProvider) {
        modelProvider = provider
        hashTagsModel = null
    }

    /** The hashtags the model suggests for [bitmap]; empty while no model can be built. */
    fun getHashTags(context: Context, bitmap: Bitmap): Maybe<List<String>> =
        Maybe.fromCallable<HashTagsNNModel>(ModelInitializer(context)).map(BitmapTagsMapper(bitmap))

    companion object {
        val instance = MLFeatures()

        fun getHashTagsModel(features: MLFeatures): HashTagsNNModel? = features.hashTagsModel

        fun setHashTagsModel(features: MLFeatures, model: HashTagsNNModel?) {
            features.hashTagsModel = model
        }

        fun getModelProvider(features: MLFeatures): ModelDtoProvider = features.modelProvider
    }
}
