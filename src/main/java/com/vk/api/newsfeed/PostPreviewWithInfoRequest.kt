package com.vk.api.newsfeed

import com.vk.api.base.ApiRequest
import com.vk.dto.newsfeed.PostPreviewWithInfo
import org.json.JSONObject

/** newsfeed.getPostPreview: how the post that the app [appId] asks to publish ([params], a query string) would show. */
class PostPreviewWithInfoRequest(appId: Int, params: String) : ApiRequest<PostPreviewWithInfo>("newsfeed.getPostPreview") {

    init {
        param("app_id", appId)
        param("params", params)
    }

    override fun parse(answer: JSONObject) = PostPreviewWithInfo.fromJson(answer.getJSONObject("response"))
}
