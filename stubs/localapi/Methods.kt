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
    "users.get" to ::usersGet,
    "newsfeed.getDiscover" to ::getDiscover,
    "newsfeed.ignoreItem" to ::ignoreItem,
    "newsfeed.getPostPreview" to ::getPostPreview,
    "fave.addPost" to ::addFavePost,
    "fave.removePost" to ::removeFavePost,
    "wall.getById" to ::getPostsById,
    "wall.createComment" to ::createComment,
    "wall.post" to ::publishPost,
    "market.get" to ::marketGet,
    "market.getCart" to ::marketGetCart,
    "market.editCartItem" to ::marketEditCartItem,
    "market.getOrderSettings" to ::marketGetOrderSettings,
    "market.setOrderSettings" to ::marketSetOrderSettings,
    "market.createOrder" to ::marketCreateOrder,
    "market.getOrders" to ::marketGetOrders,
    "fave.getGoods" to ::faveGetGoods,
    "audio.get" to ::audioGet,
    "audio.getMusicPage" to ::audioGetMusicPage,
    "audio.getCatalogBlockById" to ::audioGetCatalogBlockById,
    "audio.getSearchTrends" to ::audioGetSearchTrends,
    "audio.getRestrictionPopup" to ::audioGetRestrictionPopup,
    "audio.addToPlaylist" to ::audioAddToPlaylist,
    "audio.getPlaylists" to ::audioGetPlaylists,
    "photos.getWallUploadServer" to { uploadServer(it, "photo") },
    "docs.getWallUploadServer" to { uploadServer(it, "doc") },
    "video.getWallUploadServer" to { uploadServer(it, "video") },
    "photos.saveWallPhoto" to { saveUpload(it, "photo") },
    "docs.save" to { saveUpload(it, "doc") },
    "video.save" to { saveUpload(it, "video") },
    "wall.getPosterBackgrounds" to ::getPosterBackgrounds,
    "wall.checkCopyrightLink" to ::checkCopyrightLink,
    "messages.getConversations" to ::getConversations,
    "messages.getConversationsById" to ::getConversationsById,
    "messages.delete" to ::deleteMessages,
    "messages.setBusinessNotifyVisible" to ::setBusinessNotifyVisible,
    "messages.setMessageRequestStatus" to ::setMessageRequestStatus,
    "messages.createChat" to ::createChat,
    "messages.send" to ::sendMessage,
    "messages.edit" to ::editMessage,
    "store.getStockItemByStickerId" to ::getStockItemByStickerId,
    "messages.editChat" to ::editChat,
    "account.setSilenceMode" to ::setSilenceMode,
    "messages.addChatUser" to ::addChatUser,
    "messages.removeChatUser" to ::removeChatUser,
    "messages.deleteConversation" to ::deleteConversation,
    "messages.getConversationMembers" to ::getConversationMembers,
    "messages.getInviteLink" to ::getInviteLink,
    "messages.searchConversations" to ::searchConversations,
    "messages.search" to ::searchMessages,
    "messages.getHistoryAttachments" to ::getHistoryAttachments,
    "messages.getHistory" to ::getHistory,
    "friends.get" to ::friendsGet,
    "account.importContacts" to ::importContacts,
    "audio.getCatalog" to ::audioGetCatalog,
    "audio.search" to ::audioSearch,
    "audio.getRecommendations" to ::audioGetRecommendations,
    "audio.add" to ::audioAdd,
    "audio.delete" to ::audioDelete,
    "audio.removeFromPlaylist" to ::audioRemoveFromPlaylist,
    "audio.setBroadcast" to ::audioSetBroadcast,
    "fave.addAudio" to ::faveAddAudio,
    "fave.removeAudio" to ::faveRemoveAudio,
    "groups.get" to ::groupsGet,
    "podcasts.getPodcast" to ::podcastsGetPodcast,
    "podcasts.subscribe" to ::podcastsSubscribe,
    "podcasts.unsubscribe" to ::podcastsUnsubscribe,
    "podcasts.setNotifications" to ::podcastsSetNotifications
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

/** The posts the store holds: the discover feed's ("discover") and those published ("wall"). */
private fun storedPosts(call: ApiCall): List<JSONObject> = listOf("discover", "wall").flatMap { call.store.objects(it) }

private fun postKey(post: JSONObject) = "${post.optInt("owner_id")}_${post.optInt("id")}"

private fun findPost(call: ApiCall, ownerId: String, id: String): JSONObject =
    storedPosts(call).firstOrNull { postKey(it) == "${ownerId}_$id" } ?: throw ApiError(100, "No such post: ${ownerId}_$id")

private fun JSONArray.has(value: String) = (0 until length()).any { optString(it) == value }

/** The post as the user sees it: whether it is in the bookmarks ("fave_posts") and its comments' count. */
private fun seenPost(call: ApiCall, post: JSONObject): JSONObject {
    val key = postKey(post)
    val comments = call.array("comments")
    val count = (0 until comments.length()).count { postKey(comments.getJSONObject(it).getJSONObject("post")) == key }
    return JSONObject(post.toString()).put("is_favorite", call.array("fave_posts").has(key)).put("comments", count)
}

/**
 * newsfeed.getDiscover(start_from, count): up to count entries of "discover" from the index start_from (0 when
 * absent), less those hidden ("newsfeed_ignored"); next_from is the index after the last one taken, "" at the end.
 */
fun getDiscover(call: ApiCall): Any {
    val entries = call.store.optJSONArray("discover") ?: JSONArray()
    val ignored = call.array("newsfeed_ignored")
    val count = call.param("count").toInt()
    var index = call.int("start_from", 0)
    val items = JSONArray()
    while (index < entries.length() && items.length() < count) {
        val entry = entries.getJSONObject(index++)
        if (!ignored.has(postKey(entry))) items.put(seenPost(call, entry))
    }
    val nextFrom = if (index < entries.length()) index.toString() else ""
    return JSONObject().put("items", items).put("next_from", nextFrom).put("title", call.store.optString("discover_title"))
}

/** newsfeed.ignoreItem(type, owner_id, item_id): the post leaves the user's feeds. */
fun ignoreItem(call: ApiCall): Any {
    val post = findPost(call, call.param("owner_id"), call.param("item_id"))
    val ignored = call.array("newsfeed_ignored")
    if (!ignored.has(postKey(post))) ignored.put(postKey(post))
    return 1
}

/** fave.addPost(owner_id, id): the post goes to the bookmarks. */
fun addFavePost(call: ApiCall): Any {
    val key = postKey(findPost(call, call.param("owner_id"), call.param("id")))
    val faves = call.array("fave_posts")
    if (!faves.has(key)) faves.put(key)
    return 1
}

/** fave.removePost(owner_id, id): the post leaves the bookmarks. */
fun removeFavePost(call: ApiCall): Any {
    val key = postKey(findPost(call, call.param("owner_id"), call.param("id")))
    val faves = call.array("fave_posts")
    (faves.length() - 1 downTo 0).filter { faves.optString(it) == key }.forEach { faves.remove(it) }
    return 1
}

/** wall.getById(posts: "owner_post" ids, comma-separated): those of the posts there are. */
fun getPostsById(call: ApiCall): Any {
    val wanted = call.param("posts").split(',')
    return JSONObject().put("items", JSONArray(storedPosts(call).filter { postKey(it) in wanted }.map { seenPost(call, it) }))
}

/** wall.createComment(owner_id, post_id, message): the comment is kept under the post ("comments"). */
fun createComment(call: ApiCall): Any {
    val post = findPost(call, call.param("owner_id"), call.param("post_id"))
    val comments = call.array("comments")
    val id = comments.length() + 1
    comments.put(JSONObject().put("id", id).put("post", JSONObject().put("owner_id", post.getInt("owner_id"))
        .put("id", post.getInt("id"))).put("text", call.param("message")))
    return JSONObject().put("comment_id", id)
}

private fun byId(call: ApiCall, name: String, id: Int): JSONObject? = call.store.objects(name).firstOrNull { it.optInt("id") == id }

/**
 * The post that [params] describe (owner_id, from_group, message), as a post entry of a wall: by the group (from
 * "groups") when from_group is set on a group's wall, else by the user of the wall (from "profiles").
 */
private fun draftPost(call: ApiCall, params: Map<String, String>, id: Int): JSONObject {
    val ownerId = params["owner_id"]?.toIntOrNull() ?: throw ApiError(100, "Parameter missing: owner_id")
    val group = if (ownerId < 0) byId(call, "groups", -ownerId) ?: throw ApiError(100, "No such group: ${-ownerId}") else null
    val fromGroup = group != null && params["from_group"] == "1"
    val author = if (fromGroup) JSONObject(group.toString()).put("id", ownerId) else byId(call, "profiles", ownerId)
    return JSONObject().put("type", "post").put("owner_id", ownerId).put("id", id).put("text", params["message"].orEmpty())
        .put("date", (System.currentTimeMillis() / 1000).toInt()).put("owner", author ?: JSONObject().put("id", ownerId))
}

/**
 * newsfeed.getPostPreview(app_id, params): the post that the app (from "apps") asks to publish with params, the app,
 * the wall's group and the wall's user.
 */
fun getPostPreview(call: ApiCall): Any {
    val app = byId(call, "apps", call.param("app_id").toInt()) ?: throw ApiError(100, "No such app: ${call.param("app_id")}")
    val params = parseParams(call.param("params").removePrefix("?"))
    val entry = draftPost(call, params, 0)
    val ownerId = entry.getInt("owner_id")
    return JSONObject().put("entry", entry).put("app", app)
        .put("group", if (ownerId < 0) byId(call, "groups", -ownerId) else null)
        .put("profile", if (ownerId > 0) byId(call, "profiles", ownerId) else null)
}

/**
 * wall.post(owner_id, from_group, message, and the options of [postingOptions]): the post is published on the wall
 * ("wall"); its id and wall.
 */
fun publishPost(call: ApiCall): Any {
    val wall = call.array("wall")
    val ownerId = call.param("owner_id").toInt()
    val id = 1 + (storedPosts(call).filter { it.optInt("owner_id") == ownerId }.maxOfOrNull { it.optInt("id") } ?: 0)
    wall.put(postingOptions(call, draftPost(call, call.params, id)))
    return JSONObject().put("post_id", id).put("owner_id", ownerId)
}

/*
 * The market's store: "market_goods" [{id, owner_id, title, price, currency, image, availability, properties}];
 * "market_carts" {group id: [{owner_id, id, quantity}]}; "market_order_settings" {group id: {delivery_id,
 * deliveries [{id, title, fields [prompt]}], fields [{prompt, title, type, required, options}], values {prompt:
 * value}}}; "market_orders" [order]; "fave_goods" [{owner_id, id}].
 */

/** market.get(owner_id, offset, count): the goods [owner_id] sells, a page of them. */
fun marketGet(call: ApiCall): Any =
    page(call, call.store.objects("market_goods").filter { it.getInt("owner_id") == call.param("owner_id").toInt() })

/** market.getCart(group_id, offset, count): the goods in the cart of the group, each with its quantity. */
fun marketGetCart(call: ApiCall): Any = page(call, cartGoods(call))

/** market.editCartItem(group_id, item_id, quantity): sets how many of the group's good the cart holds (0 takes it out). */
fun marketEditCartItem(call: ApiCall): Any {
    val group = call.param("group_id")
    val quantity = call.param("quantity").toInt()
    if (quantity < 0) throw ApiError(100, "Invalid quantity: $quantity")
    val good = good(call.store, -group.toInt(), call.param("item_id").toInt())
    val carts = call.map("market_carts")
    val items = carts.objects(group).toMutableList()
    val index = items.indexOfFirst { it.getInt("id") == good.getInt("id") && it.getInt("owner_id") == good.getInt("owner_id") }
    val item = JSONObject().put("owner_id", good.getInt("owner_id")).put("id", good.getInt("id")).put("quantity", quantity)
    when {
        quantity == 0 -> if (index >= 0) items.removeAt(index)
        index >= 0 -> items[index] = item
        else -> items.add(item)
    }
    carts.put(group, JSONArray(items))
    return good.put("quantity", quantity)
}

/** market.getOrderSettings(group_id): the group's order form, with the values the user saved. */
fun marketGetOrderSettings(call: ApiCall): Any = orderForm(orderSettings(call))

/** market.setOrderSettings(group_id, delivery_id, fields: a JSON object of values by prompt): saves the form. */
fun marketSetOrderSettings(call: ApiCall): Any {
    val settings = orderSettings(call)
    val deliveryId = call.param("delivery_id")
    if (settings.objects("deliveries").none { it.getString("id") == deliveryId }) throw ApiError(100, "Invalid delivery_id: $deliveryId")
    settings.put("delivery_id", deliveryId)
    val known = settings.objects("fields").map { it.getString("prompt") }.toSet()
    val values = settings.optJSONObject("values") ?: JSONObject().also { settings.put("values", it) }
    val fields = JSONObject(call.param("fields"))
    fields.keys().forEach { prompt -> if (prompt in known) values.put(prompt, fields.getString(prompt)) }
    return orderForm(settings)
}

/**
 * market.createOrder(group_id): an order of the goods in the group's cart, to the delivery of the saved form, which
 * must be complete; the cart is emptied. Nothing is paid: the order is recorded as "new", unpaid.
 */
fun marketCreateOrder(call: ApiCall): Any {
    val goods = cartGoods(call)
    if (goods.isEmpty()) throw ApiError(100, "The cart is empty")
    if (goods.any { it.optInt("availability") != 0 }) throw ApiError(15, "Some goods are unavailable")
    val form = orderForm(orderSettings(call))
    for (field in form.objects("fields")) {
        val value = field.optString("value")
        if (field.optBoolean("required") && value.isEmpty()) throw ApiError(100, "Invalid delivery address: ${field.getString("title")} is required")
        if (field.getString("type") == "int" && value.isNotEmpty() && value.toIntOrNull() == null) throw ApiError(100, "${field.getString("title")} is not a number")
    }
    val orders = call.array("market_orders")
    val delivery = form.objects("deliveries").first { it.getString("id") == form.getString("delivery_id") }
    orders.put(JSONObject().put("id", orders.length() + 1).put("group_id", call.param("group_id").toInt()).put("status", "new")
        .put("delivery", delivery.getString("title")).put("fields", form.getJSONArray("fields"))
        .put("total_price", goods.sumOf { it.getLong("price") * it.getInt("quantity") }).put("currency", goods[0].optString("currency"))
        .put("items", JSONArray(goods)))
    call.store.getJSONObject("market_carts").put(call.param("group_id"), JSONArray())
    return 1
}

/** market.getOrders(offset, count): the orders, newest first. */
fun marketGetOrders(call: ApiCall): Any = page(call, call.store.objects("market_orders").reversed())

/** fave.getGoods(offset, count): the goods the user saved. */
fun faveGetGoods(call: ApiCall): Any =
    page(call, call.store.objects("fave_goods").map { good(call.store, it.getInt("owner_id"), it.getInt("id")) })

/** The items from the "offset" parameter, "count" of them (100 unless given), and the offset after them. */
private fun page(call: ApiCall, items: List<JSONObject>): JSONObject {
    val offset = call.params["offset"]?.toInt() ?: 0
    val end = offset + (call.params["count"]?.toInt() ?: 100)
    return JSONObject().put("count", items.size).put("items", JSONArray(items.drop(offset).take(end - offset)))
        .put("next_from", if (end < items.size) end.toString() else "")
}

/** A copy of the good [ownerId]_[id] of the store. */
private fun good(store: JSONObject, ownerId: Int, id: Int): JSONObject =
    store.objects("market_goods").firstOrNull { it.getInt("owner_id") == ownerId && it.getInt("id") == id }
        ?.let { JSONObject(it.toString()) } ?: throw ApiError(100, "No good ${ownerId}_$id")

private fun cartGoods(call: ApiCall): List<JSONObject> =
    call.store.optJSONObject("market_carts")?.objects(call.param("group_id")).orEmpty()
        .map { good(call.store, it.getInt("owner_id"), it.getInt("id")).put("quantity", it.getInt("quantity")) }

private fun orderSettings(call: ApiCall): JSONObject =
    call.store.optJSONObject("market_order_settings")?.optJSONObject(call.param("group_id"))
        ?: throw ApiError(100, "The market of group ${call.param("group_id")} takes no orders")

/** The form as the app gets it: the chosen delivery's fields, each with its saved value. */
private fun orderForm(settings: JSONObject): JSONObject {
    val deliveries = settings.objects("deliveries")
    val delivery = deliveries.first { it.getString("id") == settings.getString("delivery_id") }
    val prompts = delivery.getJSONArray("fields").let { array -> (0 until array.length()).map { array.getString(it) } }
    val values = settings.optJSONObject("values") ?: JSONObject()
    val fields = settings.objects("fields").filter { it.getString("prompt") in prompts }
        .map { JSONObject(it.toString()).put("value", values.optString(it.getString("prompt"))) }
    return JSONObject().put("delivery_id", delivery.getString("id"))
        .put("deliveries", JSONArray(deliveries.map { JSONObject().put("id", it.getString("id")).put("title", it.getString("title")) }))
        .put("fields", JSONArray(fields))
}
// Music. The store: "tracks" (each {id, owner_id, artist, title, duration, url, content_restricted, is_podcast,
// restriction: the popup of a restricted track}), "audios" (owner id -> track ids "owner_id"), "owners" (owner id ->
// {title, subtitle, photo}), "playlists" (each {id, owner_id, title, audios, main, original}), "catalog_blocks" (each
// {id, title, type, audios}), "search_trends" (queries).

private fun JSONArray?.list(): List<Any> = (0 until (this?.length() ?: 0)).map { this!!.get(it) }

/** The tracks of [ids] ("owner_id"), each with its link made absolute and without its restriction popup. */
private fun ApiCall.tracks(ids: List<Any>): List<JSONObject> {
    val tracks = allTracks()
    return ids.mapNotNull { id -> tracks.find { it.key() == id } }
        .map { JSONObject(it.toString()).put("url", fileUrl(it.optString("url"))).apply { remove("restriction") } }
}

private fun ApiCall.ownerAudios(ownerId: String): JSONArray =
    store.optJSONObject("audios")?.optJSONArray(ownerId) ?: JSONArray().also { store.put("audios", (store.optJSONObject("audios") ?: JSONObject()).put(ownerId, it)) }

/** Puts the track [id] first in the tracks of [ownerId], unless it is among them. */
private fun ApiCall.addOwnerAudio(ownerId: String, id: String) {
    val own = ownerAudios(ownerId)
    if (id !in own.list()) store.getJSONObject("audios").put(ownerId, JSONArray(listOf(id) + own.list()))
}

private fun ApiCall.playlists(ownerId: Int) = store.objects("playlists").filter { it.getInt("owner_id") == ownerId }

/** The playlist playlist_id of owner_id. */
private fun ApiCall.playlist(): JSONObject =
    playlists(param("owner_id").toInt()).find { it.getInt("id") == param("playlist_id").toInt() } ?: throw ApiError(100, "Playlist not found")

private fun items(items: List<Any>) = JSONObject().put("count", items.size).put("items", JSONArray(items))

/** audio.get(owner_id, album_id, offset, count): the owner's tracks, or those of the owner's playlist album_id. */
fun audioGet(call: ApiCall): Any {
    val album = call.params["album_id"]?.let { id -> call.playlists(call.param("owner_id").toInt()).find { it.getInt("id") == id.toInt() } }
    val ids = album?.optJSONArray("audios")?.list() ?: call.ownerAudios(call.param("owner_id")).list()
    return items(call.tracks(ids.drop(call.int("offset", 0)).take(call.int("count", 100)))).put("count", ids.size)
}

/** audio.getMusicPage(owner_id, need_owner, need_playlists, playlists_count, audio_offset, audio_count). */
fun audioGetMusicPage(call: ApiCall): Any {
    val owner = call.param("owner_id")
    val answer = JSONObject()
    if (call.int("need_owner", 0) == 1) answer.put("owner", call.store.optJSONObject("owners")?.optJSONObject(owner))
    if (call.int("need_playlists", 0) == 1) {
        val (main, others) = call.playlists(owner.toInt()).partition { it.optBoolean("main") }
        val count = call.int("playlists_count", 12)
        answer.put("main_playlist", main.firstOrNull())
        answer.put("playlists", items(others.take(count)).put("next_from", if (others.size > count) count.toString() else null))
    }
    val ids = call.ownerAudios(owner).list()
    answer.put("audios", items(call.tracks(ids.drop(call.int("audio_offset", 0)).take(call.int("audio_count", 100)))).put("count", ids.size))
    return answer
}

/** audio.getCatalogBlockById(block_id, start_from, count): a page of the block's tracks and the next page's cursor. */
fun audioGetCatalogBlockById(call: ApiCall): Any {
    val id = call.param("block_id")
    val block = call.store.objects("catalog_blocks").find { it.getString("id") == id }
        ?: throw ApiError(104, "Not found: $id")
    val ids = block.optJSONArray("audios").list()
    val from = call.int("start_from", 0)
    val count = call.int("count", 100)
    return JSONObject()
        .put("block", JSONObject().put("id", id).put("title", block.optString("title")).put("type", block.optString("type"))
            .put("next_from", if (from + count < ids.size) (from + count).toString() else null))
        .put("audios", JSONArray(call.tracks(ids.drop(from).take(count))))
}

/** audio.getSearchTrends(count): the store's trends, each {name}. */
fun audioGetSearchTrends(call: ApiCall): Any =
    items(call.store.optJSONArray("search_trends").list().take(call.int("count", 20)).map { JSONObject().put("name", it) })

/** audio.getRestrictionPopup(audio_id): the popup of a restricted track, its icon link made absolute. */
fun audioGetRestrictionPopup(call: ApiCall): Any {
    val id = call.param("audio_id")
    val track = call.allTracks().find { it.key() == id }
    val popup = track?.optJSONObject("restriction") ?: throw ApiError(15, "No restriction for $id")
    return JSONObject(popup.toString()).apply { optString("icon", null)?.let { put("icon", call.fileUrl(it)) } }
}

/** audio.addToPlaylist(owner_id, playlist_id, audio_ids): adds the tracks to the playlist and to its owner's tracks. */
fun audioAddToPlaylist(call: ApiCall): Any {
    val playlist = call.playlist()
    val audios = playlist.optJSONArray("audios") ?: JSONArray().also { playlist.put("audios", it) }
    for (id in call.param("audio_ids").split(',')) {
        if (id !in audios.list()) audios.put(id)
        call.addOwnerAudio(call.param("owner_id"), id)
    }
    return 1
}

/** audio.getPlaylists(owner_id): the owner's playlists. */
fun audioGetPlaylists(call: ApiCall): Any = items(call.playlists(call.param("owner_id").toInt()))
/*
 * The messenger's methods work on the store's "conversations" (each {peer_id, unread_count, is_pinned, title,
 * casper, members, bar, business_notify: {text, description}, business_notify_visible, msg_request,
 * pinned_message_id, date; a chat's owner_id, is_channel, casper_chat_id, disabled_until (s, -1: for ever), link,
 * left: [ids], invited: [{id, date}]}), "messages" ({id, peer_id, from_id, date, text, attachments, fwd_messages,
 * reply_message}), "profiles" ({id, name, phone, online, last_seen, sex, verified}) and "groups" ({id, name}), the
 * account's "friends" (user ids). The caller is the store's "account" ({id}).
 */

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
        if (c.getInt("peer_id") > 2_000_000_000) item.put("chat_settings", chatSettings(c))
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

/**
 * messages.createChat(title, casper: 0 or 1, parent_peer_id: the chat a casper chat is made for): a new chat of the
 * caller; its peer id.
 */
fun createChat(call: ApiCall): Any {
    val peerId = 2_000_000_001 + call.objects("conversations").count { it.getInt("peer_id") > 2_000_000_000 }
    call.array("conversations").put(JSONObject().put("peer_id", peerId).put("title", call.param("title"))
        .put("casper", call.params["casper"] == "1").put("date", System.currentTimeMillis() / 1000)
        .put("owner_id", call.me()).put("members", JSONArray().put(call.me())))
    call.int("parent_peer_id", 0).takeIf { it != 0 }?.let { call.conversation(it).put("casper_chat_id", peerId.toString()) }
    return peerId
}

/**
 * messages.send(peer_id, message, attachments: a JSON array of attachments, forward_messages: comma-separated ids,
 * reply_to: an id or 0): a new message from the store's account (`account.id`); its id.
 */
fun sendMessage(call: ApiCall): Any {
    val peerId = call.param("peer_id").toInt()
    call.conversation(peerId)
    val messages = call.objects("messages")
    fun message(id: Int) = messages.firstOrNull { it.getInt("id") == id } ?: throw ApiError(100, "No message: $id")
    val id = (messages.maxOfOrNull { it.getInt("id") } ?: 0) + 1
    val msg = JSONObject().put("id", id).put("peer_id", peerId).put("from_id", call.store.optJSONObject("account")?.optInt("id") ?: 0)
        .put("date", System.currentTimeMillis() / 1000).put("text", call.param("message"))
        .put("attachments", JSONArray(call.params["attachments"] ?: "[]"))
        .put("fwd_messages", JSONArray(call.params["forward_messages"].orEmpty().split(',').filter { it.isNotBlank() }.map { message(it.trim().toInt()) }))
    call.params["reply_to"]?.toInt()?.takeIf { it != 0 }?.let { msg.put("reply_message", message(it)) }
    call.array("messages").put(msg)
    return id
}

/** messages.edit(peer_id, message_id, message): sets the message's text. */
fun editMessage(call: ApiCall): Any {
    val id = call.param("message_id").toInt()
    val msg = call.objects("messages").firstOrNull { it.getInt("id") == id && it.getInt("peer_id") == call.param("peer_id").toInt() }
        ?: throw ApiError(100, "No message: $id")
    msg.put("text", call.param("message"))
    return 1
}

/**
 * store.getStockItemByStickerId(sticker_id): the pack of "sticker_packs" (`{id, stickers: [{id, animation_url}]}`)
 * holding the sticker, with its animation as `default_animation_url`; the links made absolute.
 */
fun getStockItemByStickerId(call: ApiCall): Any {
    val id = call.param("sticker_id").toInt()
    val pack = call.objects("sticker_packs").firstOrNull { p -> p.objects("stickers").any { it.getInt("id") == id } }
        ?: throw ApiError(100, "No sticker: $id")
    val item = JSONObject(pack.toString())
    item.objects("stickers").forEach { s -> s.optString("animation_url").ifEmpty { null }?.let { s.put("animation_url", call.fileUrl(it)) } }
    return item.put("default_animation_url", item.objects("stickers").single { it.getInt("id") == id }.optString("animation_url"))
}
private fun ApiCall.me(): Int = store.optJSONObject("account")?.optInt("id") ?: 0

private fun JSONObject.ids(name: String): List<Int> = optJSONArray(name).let { a -> (0 until (a?.length() ?: 0)).map { a!!.getInt(it) } }

private fun ApiCall.chat(): JSONObject = conversation(param("peer_id").toInt())

/** What the caller may do in the chat [c]: its owner changes it and sees its link; a member leaves; one who left returns. */
private fun ApiCall.chatSettings(c: JSONObject): JSONObject {
    val isIn = me() in c.ids("members")
    val owner = isIn && c.optInt("owner_id") == me()
    return JSONObject().put("title", c.optString("title")).put("owner_id", c.optInt("owner_id")).put("is_channel", c.optBoolean("is_channel"))
        .put("casper_chat_id", c.opt("casper_chat_id")).put("disabled_until", c.optLong("disabled_until"))
        .put("acl", JSONObject().put("can_change_info", owner).put("can_change_notifications", isIn).put("can_see_invite_link", owner)
            .put("can_return", me() in c.ids("left")).put("can_leave", isIn))
}

/** messages.editChat(peer_id, title). */
fun editChat(call: ApiCall): Any = call.chat().put("title", call.param("title")).let { 1 }

/** account.setSilenceMode(peer_id, time: seconds, -1 for ever, 0 to turn the notifications on again). */
fun setSilenceMode(call: ApiCall): Any {
    val time = call.param("time").toLong()
    call.chat().put("disabled_until", if (time > 0) System.currentTimeMillis() / 1000 + time else time)
    return 1
}

/** messages.addChatUser(peer_id, user_id): the caller returns to a chat they left; anyone else is invited. */
fun addChatUser(call: ApiCall): Any {
    val c = call.chat()
    val id = call.param("user_id").toInt()
    if (id == call.me() && id in c.ids("left")) {
        c.put("left", JSONArray(c.ids("left") - id)).put("members", JSONArray(c.ids("members") + id))
    } else {
        c.put("invited", (c.optJSONArray("invited") ?: JSONArray()).put(JSONObject().put("id", id).put("date", System.currentTimeMillis() / 1000)))
    }
    return 1
}

/** messages.removeChatUser(peer_id, member_id): the caller leaves; the owner removes a member or an invitation. */
fun removeChatUser(call: ApiCall): Any {
    val c = call.chat()
    val id = call.param("member_id").toInt()
    if (id != call.me() && c.optInt("owner_id") != call.me()) throw ApiError(15, "Access denied")
    c.put("members", JSONArray(c.ids("members") - id)).put("invited", JSONArray(c.objects("invited").filter { it.getInt("id") != id }))
    if (id == call.me()) c.put("left", JSONArray(c.ids("left") + id))
    return 1
}

/** messages.deleteConversation(peer_id): removes the dialog's messages. */
fun deleteConversation(call: ApiCall): Any =
    call.store.put("messages", JSONArray(call.objects("messages").filter { it.getInt("peer_id") != call.param("peer_id").toInt() })).let { 1 }

/** messages.getConversationMembers(peer_id): members, then those invited ({member_id, can_kick, is_invited, invite_date}). */
fun getConversationMembers(call: ApiCall): Any {
    val c = call.chat()
    val owner = c.optInt("owner_id") == call.me()
    val items = c.ids("members").map { JSONObject().put("member_id", it).put("can_kick", owner && it != call.me()) } + c.objects("invited").map {
        JSONObject().put("member_id", it.getInt("id")).put("is_invited", true).put("invite_date", it.getLong("date")).put("can_kick", owner)
    }
    return JSONObject().put("items", JSONArray(items)).put("profiles", call.array("profiles")).put("groups", call.array("groups"))
}

/** messages.getInviteLink(peer_id, reset: 0 or 1): the chat's link (for its owner), made anew when reset. */
fun getInviteLink(call: ApiCall): Any {
    val c = call.chat()
    if (c.optInt("owner_id") != call.me()) throw ApiError(15, "Access denied")
    if (call.params["reset"] == "1" || !c.has("link")) c.put("link", "${call.server.url}/join/${java.util.UUID.randomUUID()}")
    return JSONObject().put("link", c.getString("link"))
}

private fun ApiCall.peerName(peer: Int): String? = objects(if (peer > 0) "profiles" else "groups").firstOrNull { it.getInt("id") == Math.abs(peer) }?.optString("name")

private fun ApiCall.page(items: List<JSONObject>, from: String = "offset"): JSONArray = JSONArray(items.drop(int(from, 0)).take(int("count", 20)))

/** messages.searchConversations(q, offset, count): the conversations whose title (or peer's name) holds q. */
fun searchConversations(call: ApiCall): Any = call.conversations(call.objects("conversations").filter {
    it.optString("title").ifEmpty { call.peerName(it.getInt("peer_id")) }.orEmpty().contains(call.param("q"), true)
}.drop(call.int("offset", 0)).take(call.int("count", 20)))

private fun holds(msg: JSONObject?, q: String): Boolean = msg != null && (msg.optString("text").contains(q, true) ||
    msg.optJSONArray("fwd_messages").let { a -> (0 until (a?.length() ?: 0)).any { holds(a!!.getJSONObject(it), q) } } ||
    holds(msg.optJSONObject("reply_message"), q))

/** messages.search(q, peer_id: 0 for all, offset, count): the messages, newest first, whose text (or a nested one's) holds q. */
fun searchMessages(call: ApiCall): Any = JSONObject().put("items", call.page(call.objects("messages").filter {
    (call.int("peer_id", 0) == 0 || it.getInt("peer_id") == call.int("peer_id", 0)) && holds(it, call.param("q"))
}.sortedByDescending { it.getInt("id") })).put("profiles", call.array("profiles")).put("groups", call.array("groups"))

/** The messages of the dialog peer_id, newest first. */
private fun history(call: ApiCall) =
    call.objects("messages").filter { it.getInt("peer_id") == call.param("peer_id").toInt() }.sortedByDescending { it.getInt("id") }

/** messages.getHistory(peer_id, offset, count): the dialog's messages, newest first. */
fun getHistory(call: ApiCall): Any = JSONObject().put("items", call.page(history(call)))

/** messages.getHistoryAttachments(peer_id, media_type, start_from, count): the dialog's attachments of the type. */
fun getHistoryAttachments(call: ApiCall): Any = JSONObject().put("items", call.page(history(call)
    .flatMap { m -> m.objects("attachments").filter { it.optString("type") == call.param("media_type") }
        .map { JSONObject().put("message_id", m.getInt("id")).put("attachment", it) } }, "start_from"))

/** friends.get: the account's friends (user ids) with their profiles. */
fun friendsGet(call: ApiCall): Any =
    JSONObject().put("profiles", JSONArray(call.objects("profiles").filter { it.getInt("id") in call.store.ids("friends") }))

/** account.importContacts(phones: comma-separated): the users whose phone is among them. */
fun importContacts(call: ApiCall): Any =
    JSONObject().put("profiles", JSONArray(call.objects("profiles").filter { it.has("phone") && it.getString("phone") in call.param("phones").split(',') }))

// The music catalog, the track menu and the podcasts. The store also holds: "account" ({id}: the signed-in user),
// "catalog" (sections, each {id, type, title, subtitle, audios: track ids, videos: [{id, owner_id, title, artist,
// artist_photo, views, duration, is_explicit, content_restricted, image: [{url, width}]}]}), "fave_audios" (track ids),
// "broadcast" ({audio, target_ids}), "groups" (each {id, name, admins: user ids, members: user ids}) and "podcasts"
// (owner id -> {title, category, cover, description, owners_text, owners: [{photo}], trailer: a track id, episodes:
// track ids, is_subscribed, notifications_enabled, notifications_available}).

private fun ApiCall.allTracks() = store.objects("tracks")

private fun JSONObject.key() = "${getInt("owner_id")}_${getInt("id")}"

private fun JSONArray.removeAll(value: Any) = (length() - 1 downTo 0).filter { get(it) == value }.forEach { remove(it) }

/** audio.getCatalog(start_from, count): a page of the catalog's sections, each with its tracks, and the next page's cursor. */
fun audioGetCatalog(call: ApiCall): Any {
    val sections = call.store.objects("catalog")
    val from = call.int("start_from", 0)
    val count = call.int("count", 10)
    val page = sections.drop(from).take(count).map { JSONObject(it.toString()).put("audios", JSONArray(call.tracks(it.optJSONArray("audios").list()))) }
    return JSONObject().put("items", JSONArray(page)).put("next_from", if (from + count < sections.size) (from + count).toString() else null)
}

/** audio.search(q, performer_only, count): the tracks whose artist (or, without performer_only, title) holds q. */
fun audioSearch(call: ApiCall): Any {
    val q = call.param("q").lowercase()
    val found = call.allTracks().filter {
        it.optString("artist").lowercase().contains(q) || call.int("performer_only", 0) == 0 && it.optString("title").lowercase().contains(q)
    }
    return items(call.tracks(found.map { it.key() }.take(call.int("count", 50))))
}

/** audio.getRecommendations(target_audio): the other tracks of the target's artist. */
fun audioGetRecommendations(call: ApiCall): Any {
    val target = call.allTracks().find { it.key() == call.param("target_audio") } ?: throw ApiError(15, "No such audio")
    return items(call.tracks(call.allTracks().filter { it.optString("artist") == target.optString("artist") && it !== target }.map { it.key() }))
}

/** audio.add(owner_id, audio_id): the track goes first in the user's tracks. */
fun audioAdd(call: ApiCall): Any {
    val id = "${call.param("owner_id")}_${call.param("audio_id")}"
    if (call.allTracks().none { it.key() == id }) throw ApiError(15, "No such audio")
    call.addOwnerAudio(call.me().toString(), id)
    return 1
}

/** audio.delete(owner_id, audio_id): the track leaves the user's tracks. */
fun audioDelete(call: ApiCall): Any {
    call.ownerAudios(call.me().toString()).removeAll("${call.param("owner_id")}_${call.param("audio_id")}")
    return 1
}

/** audio.removeFromPlaylist(owner_id, playlist_id, audio_ids): the tracks leave the playlist. */
fun audioRemoveFromPlaylist(call: ApiCall): Any {
    val playlist = call.playlist()
    call.param("audio_ids").split(',').forEach { playlist.optJSONArray("audios")?.removeAll(it) }
    return 1
}

/** audio.setBroadcast(audio, target_ids): the track shown on the owners' status (none: the broadcast ends). */
fun audioSetBroadcast(call: ApiCall): Any {
    call.store.put("broadcast", JSONObject().put("audio", call.param("audio")).put("target_ids", call.param("target_ids")))
    return 1
}

/** fave.addAudio(audio_id) and fave.removeAudio(audio_id): the user's favourite tracks. */
fun faveAddAudio(call: ApiCall): Any {
    val faves = call.array("fave_audios")
    if (call.param("audio_id") !in faves.list()) faves.put(call.param("audio_id"))
    return 1
}

fun faveRemoveAudio(call: ApiCall): Any {
    call.array("fave_audios").removeAll(call.param("audio_id"))
    return 1
}

/** groups.get(filter): the user's groups; filter admin: those the user manages. */
fun groupsGet(call: ApiCall): Any = items(call.store.objects("groups").filter { group ->
    call.me() in group.optJSONArray("admins").list() || call.param("filter") != "admin" && call.me() in group.optJSONArray("members").list()
})

private fun ApiCall.podcast(): JSONObject =
    store.optJSONObject("podcasts")?.optJSONObject(param("owner_id")) ?: throw ApiError(100, "No podcast of ${param("owner_id")}")

/** podcasts.getPodcast(owner_id): {podcast (its trailer a track), episodes}. */
fun podcastsGetPodcast(call: ApiCall): Any {
    val podcast = JSONObject(call.podcast().toString())
    podcast.optString("trailer", null)?.let { podcast.put("trailer", call.tracks(listOf(it)).firstOrNull()) }
    return JSONObject().put("podcast", podcast).put("episodes", JSONArray(call.tracks(podcast.optJSONArray("episodes").list())))
}

/** podcasts.subscribe(owner_id) and podcasts.unsubscribe(owner_id); unsubscribing also ends the notifications. */
fun podcastsSubscribe(call: ApiCall): Any {
    call.podcast().put("is_subscribed", true)
    return 1
}

fun podcastsUnsubscribe(call: ApiCall): Any {
    call.podcast().put("is_subscribed", false).put("notifications_enabled", false)
    return 1
}

/** podcasts.setNotifications(owner_id, enabled): the notifications of new episodes, for a podcast that has them. */
fun podcastsSetNotifications(call: ApiCall): Any {
    val podcast = call.podcast()
    if (call.param("enabled") == "1" && !podcast.optBoolean("notifications_available")) throw ApiError(15, "Notifications are not available")
    podcast.put("notifications_enabled", call.param("enabled") == "1")
    return 1
}
