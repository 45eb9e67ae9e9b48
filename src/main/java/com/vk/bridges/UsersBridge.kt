package com.vk.bridges

import android.content.Context

/** Users, as the app shows them. */
interface UsersBridge {
    fun openProfile(context: Context, id: Int)
}
