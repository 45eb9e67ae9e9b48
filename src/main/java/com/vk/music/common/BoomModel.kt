package com.vk.music.common

/** The separate paid music app (Boom) the player can hand tracks to; the account has none here (AuthAccount). */
interface BoomModel {
    /** Where a track was handed to Boom from. */
    enum class From { MENU }
}
