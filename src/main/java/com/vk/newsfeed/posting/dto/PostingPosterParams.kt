package com.vk.newsfeed.posting.dto

/** A poster being published: its [text] and [background]. */
class PostingPosterParams(val text: String, val background: PosterBackground?)
