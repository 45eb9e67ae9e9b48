package com.vk.ml

/** A model as the server lists it: where its model and meta zips are, and their versions. */
data class RemoteMLModelDto(
    val feature: MLFeatures.MLFeature,
    val modelUrl: String,
    val metaUrl: String,
    val modelVersion: Int,
    val metaVersion: Int
)
