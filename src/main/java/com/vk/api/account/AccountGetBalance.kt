package com.vk.api.account

import com.vk.api.base.ApiRequest
import org.json.JSONObject

/** The account's balance, for paid things. */
class AccountGetBalance : ApiRequest<Int>("account.getBalance") {

    override fun parse(answer: JSONObject): Int = answer.getJSONObject("response").getInt("balance")
}
