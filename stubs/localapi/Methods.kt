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
    "audio.get" to ::audioGet,
    "audio.getMusicPage" to ::audioGetMusicPage,
    "audio.getCatalogBlockById" to ::audioGetCatalogBlockById,
    "audio.getSearchTrends" to ::audioGetSearchTrends,
    "audio.getRestrictionPopup" to ::audioGetRestrictionPopup,
    "audio.addToPlaylist" to ::audioAddToPlaylist,
    "audio.getPlaylists" to ::audioGetPlaylists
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

// Music. The store: "tracks" (each {id, owner_id, artist, title, duration, url, content_restricted, is_podcast,
// restriction: the popup of a restricted track}), "audios" (owner id -> track ids "owner_id"), "owners" (owner id ->
// {title, subtitle, photo}), "playlists" (each {id, owner_id, title, audios, main, original}), "catalog_blocks" (each
// {id, title, type, audios}), "search_trends" (queries).

private fun ApiCall.int(name: String, default: Int) = params[name]?.toIntOrNull() ?: default

private fun JSONArray?.list(): List<Any> = (0 until (this?.length() ?: 0)).map { this!!.get(it) }

/** The tracks of [ids] ("owner_id"), each with its link made absolute and without its restriction popup. */
private fun ApiCall.tracks(ids: List<Any>): List<JSONObject> {
    val tracks = store.optJSONArray("tracks").list().map { it as JSONObject }
    return ids.mapNotNull { id -> tracks.find { "${it.getInt("owner_id")}_${it.getInt("id")}" == id } }
        .map { JSONObject(it.toString()).put("url", fileUrl(it.optString("url"))).apply { remove("restriction") } }
}

private fun ApiCall.ownerAudios(ownerId: String): JSONArray =
    store.optJSONObject("audios")?.optJSONArray(ownerId) ?: JSONArray().also { store.put("audios", (store.optJSONObject("audios") ?: JSONObject()).put(ownerId, it)) }

private fun ApiCall.playlists(ownerId: Int) = store.optJSONArray("playlists").list().map { it as JSONObject }.filter { it.getInt("owner_id") == ownerId }

private fun items(items: List<Any>) = JSONObject().put("count", items.size).put("items", JSONArray(items))

/** audio.get(owner_id, offset, count): the owner's tracks. */
fun audioGet(call: ApiCall): Any {
    val ids = call.ownerAudios(call.param("owner_id")).list()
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
    val block = call.store.optJSONArray("catalog_blocks").list().map { it as JSONObject }.find { it.getString("id") == id }
        ?: throw ApiError(104, "Not found: $id")
    val ids = block.optJSONArray("audios").list()
    val from = call.params["start_from"]?.toIntOrNull() ?: 0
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
    val track = call.store.optJSONArray("tracks").list().map { it as JSONObject }.find { "${it.getInt("owner_id")}_${it.getInt("id")}" == id }
    val popup = track?.optJSONObject("restriction") ?: throw ApiError(15, "No restriction for $id")
    return JSONObject(popup.toString()).apply { optString("icon", null)?.let { put("icon", call.fileUrl(it)) } }
}

/** audio.addToPlaylist(owner_id, playlist_id, audio_ids): adds the tracks to the playlist and to its owner's tracks. */
fun audioAddToPlaylist(call: ApiCall): Any {
    val owner = call.param("owner_id")
    val playlist = call.playlists(owner.toInt()).find { it.getInt("id") == call.param("playlist_id").toInt() }
        ?: throw ApiError(100, "Playlist not found")
    val audios = playlist.optJSONArray("audios") ?: JSONArray().also { playlist.put("audios", it) }
    val own = call.ownerAudios(owner)
    for (id in call.param("audio_ids").split(',')) {
        if (id !in audios.list()) audios.put(id)
        if (id !in own.list()) {
            val all = own.list()
            (own.length() - 1 downTo 0).forEach { own.remove(it) }
            (listOf(id) + all).forEach { own.put(it) }
        }
    }
    return 1
}

/** audio.getPlaylists(owner_id): the owner's playlists. */
fun audioGetPlaylists(call: ApiCall): Any = items(call.playlists(call.param("owner_id").toInt()))
