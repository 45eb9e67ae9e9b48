/*
 * Uploads a local or content file to an upload server address, then saves it through the type's
 * save method, which yields the saved file's id, owner and access key. toObservable reads and
 * posts the file on the IO scheduler. The upload's JSON answer (server, file, hash) then becomes
 * the parameters of a SaveRequest, whose observable follows by flatMap. An upload answer that
 * holds an error fails the stream before any save is sent.
 */
package api.requests.wall.posting

import android.net.Uri
import com.vk.api.base.ApiRequest
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.core.util.AppContextHolder
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Uploads the file [image] (a path or a file or content address) to the upload server's address [url], then saves
 * the upload (the method of [type]); the file saved.
 */
class PosterUploadRequest(
    private val url: String,
    private val image: String,
    private val type: PosterUpload.Type = PosterUpload.Type.PHOTO
) {

    /**
     * fromCallable defers the read and the upload until subscription, so building the observable
     * sends nothing.
     */
    fun toObservable(): Observable<PosterUpload.Result> =
        Observable.fromCallable { upload() }.subscribeOn(Schedulers.io()).flatMap { SaveRequest(type, it).toObservable() }

    private fun upload(): JSONObject {
        val uri = Uri.parse(image)
        val bytes = if (uri.scheme == null || uri.scheme == "file") File(uri.path!!).readBytes()
        else AppContextHolder.context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val body = RequestBody.create(MediaType.parse("application/octet-stream"), bytes)
        val answer = client.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("upload: HTTP ${response.code()}")
            JSONObject(response.body()!!.string())
        }
        // The upload server can answer HTTP 200 with an error object, so the body is checked after
        // the status.
        answer.optJSONObject("error")?.let { throw VKApiExecutionException(it.optInt("error_code"), it.optString("error_msg")) }
        return answer
    }

    /** Saves the upload that the server answered with [upload] ({server, file, hash}). */
    private class SaveRequest(type: PosterUpload.Type, upload: JSONObject) : ApiRequest<PosterUpload.Result>(type.saveMethod) {
        init {
            param("server", upload.getString("server"))
            param("file", upload.getString("file"))
            param("hash", upload.getString("hash"))
        }

        override fun parse(answer: JSONObject): PosterUpload.Result {
            val saved = answer.getJSONArray("response").getJSONObject(0)
            // Only the first object of the response array is read, and a missing access_key gives
            // null.
            return PosterUpload.Result(saved.getInt("id"), saved.getInt("owner_id"), saved.optString("access_key", null))
        }
    }

    companion object {
        private val client = OkHttpClient()
    }
}
