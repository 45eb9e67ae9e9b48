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
    "messages.getConversations" to ::getConversations,
    "messages.getConversationsById" to ::getConversationsById,
    "messages.delete" to ::deleteMessages,
    "messages.setBusinessNotifyVisible" to ::setBusinessNotifyVisible,
    "messages.setMessageRequestStatus" to ::setMessageRequestStatus,
    "messages.createChat" to ::createChat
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

/*
 * The messenger's methods work on the store's "conversations" (each {peer_id, unread_count, is_pinned, title,
 * casper, members, bar, business_notify: {text, description}, business_notify_visible, msg_request,
 * pinned_message_id, date}), "messages" ({id, peer_id, from_id, date, text, attachments, fwd_messages,
 * reply_message}), "profiles" and "groups" ({id, name}).
 */

private fun ApiCall.array(name: String): JSONArray = store.optJSONArray(name) ?: JSONArray().also { store.put(name, it) }

private fun ApiCall.objects(name: String): List<JSONObject> = array(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

private fun ApiCall.conversation(peerId: Int): JSONObject =
    objects("conversations").firstOrNull { it.getInt("peer_id") == peerId } ?: throw ApiError(917, "No conversation: $peerId")

/** The conversations with their last and pinned messages and their weight (sort_id: the last message's date). */
private fun ApiCall.conversations(items: List<JSONObject>): JSONObject {
    val messages = objects("messages")
    val answer = JSONArray()
    for (c in items) {
        val item = JSONObject(c.toString())
        val last = messages.filter { it.getInt("peer_id") == c.getInt("peer_id") }.maxByOrNull { it.getInt("id") }
        item.put("last_message", last).put("sort_id", last?.getLong("date") ?: c.optLong("date"))
        item.put("pinned_message", messages.firstOrNull { it.getInt("id") == c.optInt("pinned_message_id", -1) })
        answer.put(item)
    }
    return JSONObject().put("count", answer.length()).put("items", answer).put("profiles", array("profiles")).put("groups", array("groups"))
}

/** messages.getConversations: every conversation. */
fun getConversations(call: ApiCall): Any = call.conversations(call.objects("conversations"))

/** messages.getConversationsById(peer_ids: comma-separated): those conversations. */
fun getConversationsById(call: ApiCall): Any =
    call.conversations(call.param("peer_ids").split(',').map { call.conversation(it.trim().toInt()) })

/** messages.delete(message_ids, delete_for_all, spam): removes the messages; spam ones are kept under "spam". */
fun deleteMessages(call: ApiCall): Any {
    val ids = call.param("message_ids").split(',').map { it.trim().toInt() }
    val messages = call.array("messages")
    val answer = JSONObject()
    for (id in ids) {
        val index = (0 until messages.length()).firstOrNull { messages.getJSONObject(it).getInt("id") == id }
            ?: throw ApiError(924, "No message: $id")
        val msg = messages.remove(index) as JSONObject
        if (call.params["spam"] == "1") call.array("spam").put(msg)
        answer.put(id.toString(), 1)
    }
    return answer
}

/** messages.setBusinessNotifyVisible(peer_id, visible: 0 or 1). */
fun setBusinessNotifyVisible(call: ApiCall): Any {
    call.conversation(call.param("peer_id").toInt()).put("business_notify_visible", call.param("visible") == "1")
    return 1
}

/** messages.setMessageRequestStatus(peer_id, status: accepted or rejected). */
fun setMessageRequestStatus(call: ApiCall): Any {
    val status = call.param("status")
    if (status != "accepted" && status != "rejected") throw ApiError(100, "Wrong status: $status")
    call.conversation(call.param("peer_id").toInt()).put("msg_request", status)
    return 1
}

/** messages.createChat(title, casper: 0 or 1): a new chat; its peer id. */
fun createChat(call: ApiCall): Any {
    val peerId = 2_000_000_001 + call.objects("conversations").count { it.getInt("peer_id") > 2_000_000_000 }
    call.array("conversations").put(JSONObject().put("peer_id", peerId).put("title", call.param("title"))
        .put("casper", call.params["casper"] == "1").put("date", System.currentTimeMillis() / 1000))
    return peerId
}
