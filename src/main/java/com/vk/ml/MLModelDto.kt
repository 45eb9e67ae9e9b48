package com.vk.ml

/** A model as stored: its file, its meta text and the versions of both. */
data class MLModelDto(
    val featureId: Int,
    val modelPath: String,
    val modelVersion: Int,
    val meta: String,
    val metaVersion: Int
)
