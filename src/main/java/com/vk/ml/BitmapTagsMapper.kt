/*
 * Returns the tags that the given hash-tag model predicts for the one bitmap supplied at
 * construction.
 */
package com.vk.ml

import android.graphics.Bitmap

import com.vk.ml.model.HashTagsNNModel

import io.reactivex.functions.Function

internal class BitmapTagsMapper(private val bitmap: Bitmap) : Function<HashTagsNNModel, List<String>> {

    override fun apply(model: HashTagsNNModel): List<String> {
        return model.predictTags(bitmap)
    }
}
