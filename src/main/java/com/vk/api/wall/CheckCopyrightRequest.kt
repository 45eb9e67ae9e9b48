package com.vk.api.wall

import com.vk.api.base.ApiRequest
import org.json.JSONObject

/** wall.checkCopyrightLink: whether [link] may be given as the source of a post (an error tells why not). */
class CheckCopyrightRequest(link: String) : ApiRequest<Boolean>("wall.checkCopyrightLink") {

    init {
        param("link", link)
    }

    override fun parse(answer: JSONObject) = answer.optInt("response") == 1
}
