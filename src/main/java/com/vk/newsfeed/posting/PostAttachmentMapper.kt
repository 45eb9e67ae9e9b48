/*
 * Turns the result of a poster image upload into a finished wall-post request and serves as an
 * RxJava mapping step. The request passed to the constructor is changed in place and returned,
 * paired with the poster parameters meant for the next stage.
 */
package com.vk.newsfeed.posting

import com.vk.api.wall.NewPostRequest
import api.requests.wall.posting.PosterUpload
import com.vk.newsfeed.posting.dto.PostingPosterParams
import com.vk.newsfeed.posting.dto.PostingRequestParams
import io.reactivex.functions.Function
import kotlin.Pair

internal class PostAttachmentMapper(
    private val request: NewPostRequest,
    private val params: PostingRequestParams,
    private val sourceId: Int?,
    private val nextParams: PostingPosterParams,
) : Function<PosterUpload.Result, Pair<NewPostRequest, PostingPosterParams>> {

    override fun apply(result: PosterUpload.Result): Pair<NewPostRequest, PostingPosterParams> {
        // An image is attached only when both ids are nonzero. For example, ownerId 5, id 7 and
        // accessKey k give photo5_7_k.
        if (result.id != 0 && result.ownerId != 0) {
            request.setAttachment(
                buildString {
                    append("photo")
                    append(result.ownerId)
                    append('_')
                    append(result.id)
                    append('_')
                    append(result.accessKey)
                }
            )
        }
        // sourceId must be non-null here, or the !! throws.
        request.setPoster(params.id, sourceId!!, params.accessHash ?: "")
        return request to nextParams
    }
}
