/*
 * Builds the shared hash-tag model in MLFeatures.instance on the first call, and later calls
 * return that same instance. If construction throws, the error is logged and null is returned.
 */
package com.vk.ml

import android.content.Context

import com.vk.log.L
import com.vk.ml.model.HashTagsNNModel

import java.util.concurrent.Callable

internal class ModelInitializer(private val context: Context) : Callable<HashTagsNNModel?> {

    override fun call(): HashTagsNNModel? {
        if (MLFeatures.instance.hashTagsModel == null) {
            try {
                MLFeatures.instance.hashTagsModel = HashTagsNNModel(context, MLFeatures.instance.modelProvider)
            } catch (exception: Exception) {
                L.error(exception)
            }

        }
        return MLFeatures.instance.hashTagsModel
    }
}
