package com.vk.navigation

/** Names of the arguments that screens are opened with. */
object NavigatorKeys {
    const val GROUP_ID = "group_id"
    const val TRACK_CODE = "track_code"
    const val REF = "ref"
    const val REF_SINGLE = "ref_single"
}
