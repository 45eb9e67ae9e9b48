package localapi

import org.json.JSONArray
import org.json.JSONObject

/**
 * The API methods the local server answers, by name. To add one: write a function taking the [ApiCall] and
 * returning the response (a JSONObject, JSONArray or plain value; throw [ApiError] for an error answer), and list
 * it here.
 */
val METHODS: Map<String, (ApiCall) -> Any> = mapOf(
    "ml.getModels" to ::getModels,
    "video.get" to ::videoGet,
    "video.delete" to ::videoDelete,
    "video.removeActionLink" to ::videoRemoveActionLink,
    "video.actionLinkClick" to ::videoActionLinkClick,
    "video.getActionLinkStats" to ::videoGetActionLinkStats,
    "video.getLongPollServer" to ::videoGetLongPollServer,
    "video.liveGetGiftCatalog" to ::videoLiveGetGiftCatalog,
    "video.liveSendGift" to ::videoLiveSendGift,
    "account.getBalance" to ::accountGetBalance,
    "users.get" to ::usersGet
)

/**
 * ml.getModels(features: comma-separated feature names): the models the store lists under "ml_models" for those
 * features, each `{feature, model_url, model_version, meta_url, meta_version}`, its links made absolute.
 */
fun getModels(call: ApiCall): Any {
    val features = call.param("features").split(',').toSet()
    val models = call.store.optJSONArray("ml_models") ?: JSONArray()
    val items = JSONArray()
    for (i in 0 until models.length()) {
        val model = models.getJSONObject(i)
        if (model.getString("feature") in features) {
            items.put(JSONObject(model.toString())
                .put("model_url", call.fileUrl(model.getString("model_url")))
                .put("meta_url", call.fileUrl(model.getString("meta_url"))))
        }
    }
    return JSONObject().put("count", items.length()).put("items", items)
}
