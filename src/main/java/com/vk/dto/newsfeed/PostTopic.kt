package com.vk.dto.newsfeed

/** A topic a post may be filed under. */
class PostTopic(val id: Int, val title: String)
