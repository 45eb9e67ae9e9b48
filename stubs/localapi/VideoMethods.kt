package localapi

import org.json.JSONArray
import org.json.JSONObject

/*
 * The video methods of the local API server. The store holds "videos" (each with owner_id, id, title, can_edit,
 * owner_name, live, duration, width, height, files {quality: path}, subtitles [label], default_subtitle,
 * action_link {url, text}), "users" ({id, first_name, last_name}), "gifts" (the live gift catalog, {id, title,
 * price}), "account" ({id, balance}: the signed-in account; the balance stays empty unless a test puts some in),
 * "live_events" ({"owner_video": [event]}) and "action_link_clicks" ({"owner_video": count}).
 */

private fun ApiCall.account(): JSONObject = map("account")

private fun key(owner: Any, video: Any) = "${owner}_$video"

/** The key of the call's video (owner_id, video_id). */
private fun ApiCall.videoKey() = key(param("owner_id"), param("video_id"))

private fun ApiCall.findVideo(): JSONObject =
    objects("videos").firstOrNull { key(it.getInt("owner_id"), it.getInt("id")) == videoKey() } ?: throw ApiError(15, "Video not found")

private fun ApiCall.editableVideo(): JSONObject =
    findVideo().also { if (it.optInt("can_edit") == 0) throw ApiError(15, "Access denied") }

private fun ApiCall.liveVideo(): JSONObject =
    findVideo().also { if (it.optInt("live") == 0) throw ApiError(15, "Not a live video") }

/** video.get(owner_id?, videos? "owner_video"): the videos, their files as links. */
fun videoGet(call: ApiCall): Any {
    val videos = call.array("videos")
    val items = JSONArray()
    for (i in 0 until videos.length()) {
        val video = videos.getJSONObject(i)
        val owner = call.params["owner_id"]
        val wanted = call.params["videos"]
        if (owner != null && owner != video.getInt("owner_id").toString()) continue
        if (wanted != null && wanted != key(video.getInt("owner_id"), video.getInt("id"))) continue
        val copy = JSONObject(video.toString())
        val files = video.optJSONObject("files") ?: JSONObject()
        copy.put("files", JSONObject().also { links -> files.keys().forEach { links.put(it, call.fileUrl(files.getString(it))) } })
        items.put(copy)
    }
    return JSONObject().put("count", items.length()).put("items", items)
}

/** video.delete(owner_id, video_id): removes an editable video. */
fun videoDelete(call: ApiCall): Any {
    val video = call.editableVideo()
    val videos = call.array("videos")
    for (i in 0 until videos.length()) {
        if (videos.get(i) === video) {
            videos.remove(i)
            break
        }
    }
    return 1
}

/** video.removeActionLink(owner_id, video_id): drops an editable video's action link. */
fun videoRemoveActionLink(call: ApiCall): Any {
    call.editableVideo().remove("action_link")
    return 1
}

/** video.actionLinkClick(owner_id, video_id): counts a click on the video's action link. */
fun videoActionLinkClick(call: ApiCall): Any {
    val video = call.findVideo()
    if (!video.has("action_link")) throw ApiError(15, "No action link")
    val clicks = call.map("action_link_clicks")
    val key = call.videoKey()
    clicks.put(key, clicks.optInt(key) + 1)
    return 1
}

/** video.getActionLinkStats(owner_id, video_id): {clicks}. */
fun videoGetActionLinkStats(call: ApiCall): Any {
    call.editableVideo()
    return JSONObject().put("clicks", call.map("action_link_clicks").optInt(call.videoKey()))
}

/** video.getLongPollServer(owner_id, video_id): {url} of a live video's long poll, from its next event on. */
fun videoGetLongPollServer(call: ApiCall): Any {
    call.liveVideo()
    val events = call.map("live_events").optJSONArray(call.videoKey())
    val ts = events?.length() ?: 0
    return JSONObject().put("url", "${call.server.url}/poll/live?owner_id=${call.param("owner_id")}&video_id=${call.param("video_id")}&ts=$ts")
}

/** The long poll (owner_id, video_id, ts): {ts, events} since event ts; {failed: 1} for no live video. */
fun livePoll(call: ApiCall): JSONObject {
    try {
        call.liveVideo()
    } catch (e: ApiError) {
        return JSONObject().put("failed", 1)
    }
    val events = call.map("live_events").optJSONArray(call.videoKey()) ?: JSONArray()
    val from = call.param("ts").toIntOrNull() ?: 0
    val answer = JSONArray()
    for (i in from until events.length()) answer.put(events.get(i))
    return JSONObject().put("ts", maxOf(from, events.length())).put("events", answer)
}

/** video.liveGetGiftCatalog(owner_id, video_id, user_id): the gifts, {items: [{gift: {id, title}, price}]}. */
fun videoLiveGetGiftCatalog(call: ApiCall): Any {
    call.liveVideo()
    val gifts = call.array("gifts")
    val items = JSONArray()
    for (i in 0 until gifts.length()) {
        val gift = gifts.getJSONObject(i)
        items.put(JSONObject().put("gift", JSONObject().put("id", gift.getInt("id")).put("title", gift.optString("title"))).put("price", gift.getInt("price")))
    }
    return JSONObject().put("count", items.length()).put("items", items)
}

/**
 * video.liveSendGift(owner_id, video_id, gift_id, request_id, attempt): pays the gift from the account's balance
 * and adds it to the live video's events; {balance}. A request id already paid is not paid again.
 */
fun videoLiveSendGift(call: ApiCall): Any {
    val key = call.videoKey()
    call.liveVideo()
    val account = call.account()
    val paid = account.optJSONArray("paid_requests") ?: JSONArray().also { account.put("paid_requests", it) }
    val requestId = call.param("request_id")
    if ((0 until paid.length()).any { paid.getString(it) == requestId }) return JSONObject().put("balance", account.optInt("balance"))
    val gift = call.objects("gifts").firstOrNull { it.getInt("id").toString() == call.param("gift_id") }
        ?: throw ApiError(100, "No such gift")
    val balance = account.optInt("balance")
    if (balance < gift.getInt("price")) throw ApiError(504, "Not enough money")
    account.put("balance", balance - gift.getInt("price"))
    paid.put(requestId)
    val events = call.map("live_events").optJSONArray(key) ?: JSONArray().also { call.map("live_events").put(key, it) }
    events.put(JSONObject().put("type", 5).put("user_id", account.optInt("id")).put("gift_id", gift.getInt("id")).put("gift_count", 1))
    return JSONObject().put("balance", account.optInt("balance"))
}

/** account.getBalance: {balance} of the account. */
fun accountGetBalance(call: ApiCall): Any = JSONObject().put("balance", call.account().optInt("balance"))

/** users.get(user_ids): the users of the ids given, that the store has (among its "users" and "profiles"), each once. */
fun usersGet(call: ApiCall): Any {
    val ids = call.param("user_ids").split(',')
    return JSONArray((call.objects("users") + call.objects("profiles")).filter { it.getInt("id").toString() in ids }.distinctBy { it.getInt("id") })
}
