package com.vk.api.video

import com.vk.api.base.ApiRequest
import com.vk.dto.actionlinks.ActionLink
import com.vk.dto.common.VideoFile
import com.vk.dto.gift.CatalogedGift
import com.vk.dto.gift.GiftSentResponse
import org.json.JSONObject

/** The videos the server lists for the account; with [ownerId], that owner's; with [videoId] too, that one video. */
class VideoGet(ownerId: Int = 0, videoId: Int = 0) : ApiRequest<List<VideoFile>>("video.get") {

    init {
        if (ownerId != 0) param("owner_id", ownerId)
        if (videoId != 0) param("videos", "${ownerId}_$videoId")
    }

    override fun parse(answer: JSONObject): List<VideoFile> {
        val items = answer.getJSONObject("response").getJSONArray("items")
        return (0 until items.length()).map { i ->
            val json = items.getJSONObject(i)
            VideoFile().apply {
                ownerId = json.getInt("owner_id")
                videoId = json.getInt("id")
                title = json.optString("title")
                canEdit = json.optInt("can_edit") != 0
                ownerName = json.optString("owner_name")
                live = json.optInt("live") != 0
                duration = json.optInt("duration")
                width = json.optInt("width")
                height = json.optInt("height")
                val filesJson = json.optJSONObject("files") ?: JSONObject()
                filesJson.keys().forEach { files.put(it.toInt(), filesJson.getString(it)) }
                val subtitlesJson = json.optJSONArray("subtitles")
                subtitles = Array(subtitlesJson?.length() ?: 0) { subtitlesJson!!.getString(it) }
                defaultSubtitle = json.optString("default_subtitle").ifEmpty { null }
                actionLink = json.optJSONObject("action_link")?.let { ActionLink(it) }
            }
        }
    }
}

/** Asks for an answer that is 1 on success. */
abstract class VideoAction(method: String, ownerId: Int, videoId: Int) : ApiRequest<Boolean>(method) {

    init {
        param("owner_id", ownerId)
        param("video_id", videoId)
    }

    override fun parse(answer: JSONObject): Boolean = answer.optInt("response") == 1
}

/** Deletes a video. */
class VideoDelete(ownerId: Int, videoId: Int) : VideoAction("video.delete", ownerId, videoId)

/** Removes a video's action link. */
class VideoRemoveActionLink(ownerId: Int, videoId: Int) : VideoAction("video.removeActionLink", ownerId, videoId)

/** Counts a click on a video's action link. */
class VideoActionLinkClick(ownerId: Int, videoId: Int) : VideoAction("video.actionLinkClick", ownerId, videoId)

/** How often a video's action link was clicked. */
class VideoGetActionLinkStats(ownerId: Int, videoId: Int) : ApiRequest<Int>("video.getActionLinkStats") {

    init {
        param("owner_id", ownerId)
        param("video_id", videoId)
    }

    override fun parse(answer: JSONObject): Int = answer.getJSONObject("response").getInt("clicks")
}

/** The long-poll address of a live video's events. */
class VideoGetLongPollServer(videoId: Int, ownerId: Int) : ApiRequest<String>("video.getLongPollServer") {

    init {
        param("owner_id", ownerId)
        param("video_id", videoId)
    }

    override fun parse(answer: JSONObject): String = answer.getJSONObject("response").getString("url")
}

/** The gifts [userId] can send to a live video. */
class VideoLiveGetGiftCatalog(ownerId: Int, videoId: Int, userId: Int) : ApiRequest<MutableList<CatalogedGift>>("video.liveGetGiftCatalog") {

    init {
        param("owner_id", ownerId)
        param("video_id", videoId)
        param("user_id", userId)
    }

    override fun parse(answer: JSONObject): MutableList<CatalogedGift> {
        val items = answer.getJSONObject("response").getJSONArray("items")
        return (0 until items.length()).mapTo(ArrayList()) { CatalogedGift(items.getJSONObject(it)) }
    }
}

/**
 * Sends a paid gift to a live video, from the account's balance. The server takes a [requestId] once: the same
 * request sent again ([attempt] > 0) is not paid twice.
 */
class VideoLiveSendGift(ownerId: Int, videoId: Int, giftId: Int, requestId: Int, attempt: Int) : ApiRequest<GiftSentResponse>("video.liveSendGift") {

    init {
        param("owner_id", ownerId)
        param("video_id", videoId)
        param("gift_id", giftId)
        param("request_id", requestId)
        param("attempt", attempt)
    }

    override fun parse(answer: JSONObject) = GiftSentResponse(answer.getJSONObject("response").getInt("balance"))
}
