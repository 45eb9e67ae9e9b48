package com.vk.music.common

/** The separate paid music app (Boom) the player can hand tracks to; the account has none here (AuthAccount). */
interface BoomModel
