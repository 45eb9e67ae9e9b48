package com.vk.im.engine.models

/** The members a mention's query found, with the profiles that name them. */
class Suggestion(private val result: Result) {
    fun getResult(): Result = result

    class Result(private val items: List<Member>?, val profiles: ProfilesInfo) {
        fun getItems(): List<Member>? = items
    }
}
