package com.vk.im.engine.models

/** A member of the messenger: here the signed-in account the storage belongs to. */
class Member
