package api.requests.wall.posting

import com.vk.api.base.ApiRequest
import org.json.JSONObject

/**
 * The upload server for a file of the post of [type] to the wall of [ownerId] (`<section>.getWallUploadServer`):
 * its address, where [PosterUploadRequest] sends the file.
 */
class PosterUpload(ownerId: Int, type: Type = Type.PHOTO) : ApiRequest<String>(type.section + ".getWallUploadServer") {

    init {
        param("owner_id", ownerId)
    }

    override fun parse(answer: JSONObject): String = answer.getJSONObject("response").getString("upload_url")

    /** The kinds of files a post uploads: the API section, the method that saves an upload, the attachment's type. */
    enum class Type(val section: String, val saveMethod: String, val attachmentType: String) {
        PHOTO("photos", "photos.saveWallPhoto", "photo"),
        DOC("docs", "docs.save", "doc"),
        VIDEO("video", "video.save", "video")
    }

    /** An uploaded file, saved: its owner, id and access key. */
    class Result(val id: Int, val ownerId: Int, val accessKey: String?)
}
