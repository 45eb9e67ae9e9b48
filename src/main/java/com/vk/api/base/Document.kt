package com.vk.api.base

/** A document (a file kept by the server) of [ownerId]. */
data class Document(val ownerId: Int, val id: Int, val title: String)
