package com.vk.newsfeed.posting.dto

/** What a poster's upload and post name: the background [id], its [accessHash], and the poster's picture [image] (a path). */
class PostingRequestParams(val id: Int, val accessHash: String?, val image: String)
