/*
 * Sends the features as one comma-joined parameter together with the version. It then parses
 * response.items from the answer into remote model descriptions.
 */
package com.vk.ml

import com.vk.api.base.ApiRequest
import org.json.JSONObject

/** Asks the server for the models of [features] (lowercased feature names); features the app lacks are skipped. */
class GetModelsRequest(features: List<String>, version: Int) : ApiRequest<List<RemoteMLModelDto>>("ml.getModels") {

    init {
        param("features", features.joinToString(","))
        param("version", version)
    }

    override fun parse(answer: JSONObject): List<RemoteMLModelDto> {
        val items = answer.getJSONObject("response").getJSONArray("items")
        // Keys are lowercased enum names, such as "hashtags" -> HASHTAGS, and mapNotNull drops any
        // item whose feature string matches none of them.
        val known = MLFeatures.MLFeature.values().associateBy { it.toString().toLowerCase() }
        // If a known item lacks any of its URL or version fields, getString or getInt throws and
        // the whole parse fails.
        return (0 until items.length()).map { items.getJSONObject(it) }.mapNotNull { item ->
            known[item.getString("feature")]?.let { feature ->
                RemoteMLModelDto(
                    feature,
                    item.getString("model_url"),
                    item.getString("meta_url"),
                    item.getInt("model_version"),
                    item.getInt("meta_version")
                )
            }
        }
    }
}
