package com.vk.bridges

import android.content.Context
import android.view.View

/** Stories, as the app shows them: those of [authorId], opened from [view]. */
interface StoriesBridge {
    fun openStories(context: Context, view: View, authorId: Int, ref: String)
}
