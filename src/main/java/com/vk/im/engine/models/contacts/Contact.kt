package com.vk.im.engine.models.contacts

/** A contact from the phone book. */
class Contact(val id: Int, val name: String)
