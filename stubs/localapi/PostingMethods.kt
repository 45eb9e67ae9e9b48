package localapi

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URL

/*
 * The new-post methods of the local API server. The store holds "poster_backgrounds" ({id, owner_id, access_hash,
 * color}), "copyright_refused" (the hosts that may not be given as a post's source), the files uploaded
 * ("uploads": {id, type, owner_id, file, hash, text, bkg_id, saved}) and what they were saved as ("photos", "docs",
 * "videos": {id, owner_id, access_key, file}). The upload server takes a file's bytes as the body of a POST to
 * /upload/<type>; the file is kept below the served folder, in uploads/.
 */

/** The lists that keep each type of file saved. */
private val SAVED = mapOf("photo" to "photos", "doc" to "docs", "video" to "videos")

/** <section>.getWallUploadServer(owner_id): where to upload a file of [type] for the wall. */
fun uploadServer(call: ApiCall, type: String): Any =
    JSONObject().put("upload_url", "${call.server.url}/upload/$type?owner_id=${call.param("owner_id")}")

/** The background "id_owner" [bkgId], if [accessHash] is its key. */
private fun posterBackground(call: ApiCall, bkgId: String, accessHash: String?): JSONObject {
    val background = call.objects("poster_backgrounds").firstOrNull { "${it.getInt("id")}_${it.getInt("owner_id")}" == bkgId }
        ?: throw ApiError(100, "No such background: $bkgId")
    if (background.optString("access_hash") != accessHash.orEmpty()) throw ApiError(15, "Access denied: wrong background key")
    return background
}

/**
 * The upload server: keeps [bytes] as a file of [type] (a poster's picture names its text and background, bkg_id
 * and bkg_access_hash); {server, file, hash} to save it with, or an error.
 */
fun receiveUpload(call: ApiCall, type: String, bytes: ByteArray): JSONObject = try {
    if (type !in SAVED) throw ApiError(100, "Unknown upload type: $type")
    if (bytes.isEmpty()) throw ApiError(100, "No file uploaded")
    call.params["bkg_id"]?.let { posterBackground(call, it, call.params["bkg_access_hash"]) }
    val uploads = call.array("uploads")
    val id = uploads.length() + 1
    val file = "uploads/$id"
    File(call.server.filesDir, file).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
    val hash = Integer.toHexString(bytes.contentHashCode())
    uploads.put(JSONObject().put("id", id).put("type", type).put("owner_id", call.param("owner_id").toInt()).put("file", file)
        .put("hash", hash).put("text", call.params["text"]).put("bkg_id", call.params["bkg_id"]))
    JSONObject().put("server", 1).put("file", id.toString()).put("hash", hash)
} catch (e: ApiError) {
    JSONObject().put("error", JSONObject().put("error_code", e.code).put("error_msg", e.message))
}

/** photos.saveWallPhoto, docs.save, video.save (server, file, hash): the upload, once, as a file of [type]. */
fun saveUpload(call: ApiCall, type: String): Any {
    val upload = call.objects("uploads").firstOrNull { it.getInt("id").toString() == call.param("file") && it.getString("type") == type }
        ?: throw ApiError(100, "No such upload: ${call.param("file")}")
    if (upload.getString("hash") != call.param("hash")) throw ApiError(121, "Invalid hash")
    if (upload.optBoolean("saved")) throw ApiError(100, "The upload is saved already")
    upload.put("saved", true)
    val saved = call.array(SAVED.getValue(type))
    val ownerId = upload.getInt("owner_id")
    val item = JSONObject().put("id", 1 + (saved.objects().filter { it.getInt("owner_id") == ownerId }.maxOfOrNull { it.getInt("id") } ?: 0))
        .put("owner_id", ownerId).put("access_key", upload.getString("hash")).put("file", upload.getString("file"))
    saved.put(item)
    return JSONArray().put(JSONObject().put("id", item.getInt("id")).put("owner_id", ownerId).put("access_key", item.getString("access_key")))
}

/** wall.getPosterBackgrounds: the backgrounds of "poster_backgrounds". */
fun getPosterBackgrounds(call: ApiCall): Any = JSONObject().put("items", call.array("poster_backgrounds"))

/** wall.checkCopyrightLink(link): 1 when the link may be a post's source; 3101 for no web address, 3102 for a refused host. */
fun checkCopyrightLink(call: ApiCall): Any {
    val link = call.param("link")
    val host = try {
        URL(link).takeIf { it.protocol == "http" || it.protocol == "https" }?.host
    } catch (e: Exception) {
        null
    }
    if (host.isNullOrEmpty()) throw ApiError(3101, "Invalid link: $link")
    val refused = call.array("copyright_refused")
    if ((0 until refused.length()).any { refused.getString(it) == host }) {
        throw ApiError(3102, "This source is not allowed: $host")
    }
    return 1
}

/**
 * The options wall.post was given, kept on [post]: its attachments (the files must be saved ones), poster
 * (poster_bkg_id, _owner_id, _access_hash), publish_date (not past), topic_id, copyright (checked), close_comments,
 * signed, lat and long.
 */
fun postingOptions(call: ApiCall, post: JSONObject): JSONObject {
    call.params["attachments"]?.split(',')?.let { ids ->
        for (id in ids) {
            val (type, owner, item) = Regex("(photo|doc|video)(-?\\d+)_(\\d+)(_.*)?").matchEntire(id)?.destructured ?: continue
            if (call.objects(SAVED.getValue(type)).none { it.getInt("owner_id") == owner.toInt() && it.getInt("id") == item.toInt() }) {
                throw ApiError(100, "No such attachment: $id")
            }
        }
        post.put("attachment_ids", JSONArray(ids))
    }
    call.params["poster_bkg_id"]?.let {
        posterBackground(call, "${it}_${call.param("poster_bkg_owner_id")}", call.params["poster_bkg_access_hash"])
        post.put("poster", JSONObject().put("bkg_id", it.toInt()).put("bkg_owner_id", call.param("poster_bkg_owner_id").toInt()))
    }
    call.params["publish_date"]?.let {
        if (it.toLong() <= System.currentTimeMillis() / 1000) throw ApiError(214, "The publication time has passed")
    }
    call.params["copyright"]?.let { checkCopyrightLink(ApiCall(mapOf("link" to it), call.store, call.server)) }
    for (name in listOf("publish_date", "topic_id", "copyright", "close_comments", "signed", "lat", "long")) {
        call.params[name]?.let { post.put(name, it) }
    }
    return post
}
