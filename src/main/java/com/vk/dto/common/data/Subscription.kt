package com.vk.dto.common.data

/** A paid subscription that can be bought in the store, by its product [id]. */
class Subscription(val id: String)
