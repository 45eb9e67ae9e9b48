package com.vk.ml.model.provider

import com.vk.ml.MLFeatures
import com.vk.ml.MLModelDto

/** Hands out the stored model of a feature, or null while there is none. */
interface ModelDtoProvider {
    fun getModelDto(feature: MLFeatures.MLFeature): MLModelDto?
}
