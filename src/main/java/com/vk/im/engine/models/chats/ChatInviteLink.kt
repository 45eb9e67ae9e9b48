/*
 * Holds a chat's invite link as a single string value.
 */
package com.vk.im.engine.models.chats

class ChatInviteLink(val link: String)
