package com.vk.im.engine.models.emails

class Email(val id: Int, val address: String)
