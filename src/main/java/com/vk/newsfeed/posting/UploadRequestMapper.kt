/*
 * Uploads the poster image once an upload URL arrives and serves as an RxJava function step whose
 * result feeds the next mapper. The author text is URL-encoded and appended to the URL as query
 * parameters, together with a background id and access hash. The upload runs on the io scheduler
 * and its result is delivered on the Android main thread.
 */
package com.vk.newsfeed.posting

import api.requests.wall.posting.PosterUpload
import api.requests.wall.posting.PosterUploadRequest
import com.vk.core.concurrent.VkExecutors
import com.vk.newsfeed.posting.dto.PostingPosterParams
import com.vk.newsfeed.posting.dto.PostingRequestParams
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.android.schedulers.AndroidSchedulers
import java.net.URLEncoder

internal class UploadRequestMapper(
    private val textParams: PostingPosterParams,
    private val params: PostingRequestParams,
    private val sourceId: Int?,
) : Function<String, Observable<PosterUpload.Result>> {

    fun upload(output: String): Observable<PosterUpload.Result> {
        if (output.isEmpty()) throw IllegalArgumentException("upload link is null or empty")

        val authorText = URLEncoder.encode(textParams.text, "UTF-8")
        // The background id joins params.id and sourceId, so 12 and 34 give 12_34. A null sourceId
        // yields the text null.
        val backgroundId = params.id.toString() + '_' + sourceId
        val backgroundAccessHash = textParams.background?.accessHash ?: ""
        return PosterUploadRequest(
            "$output&text=$authorText&bkg_id=$backgroundId&bkg_access_hash=$backgroundAccessHash",
            params.image
        )
            .toObservable()
            .subscribeOn(VkExecutors.ioScheduler())
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun apply(output: String): Observable<PosterUpload.Result> {
        return upload(output)
    }
}
