package com.vk.im.engine.models.chats

/** The link that lets one join a chat. */
class ChatInviteLink(val link: String)
