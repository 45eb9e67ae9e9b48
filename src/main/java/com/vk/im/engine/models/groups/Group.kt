package com.vk.im.engine.models.groups

class Group(val id: Int, val name: String)
