package com.vk.im.ui.bridges

import android.app.Activity
import android.content.Context
import com.vk.im.engine.models.dialogs.DialogExt

/** What the messenger's links open in the app: users, addresses and searches. */
interface ImLinksBridge {
    val users: Users
    val links: Links
    val search: Search

    interface Users {
        fun open(activity: Activity, id: Int)
    }

    interface Links {
        fun dial(context: Context, phone: String)

        fun openEmail(context: Context, email: String)

        fun openUrl(context: Context, url: String)
    }

    interface Search {
        /** Searches the messages of [dialog] for [hashtag]. */
        fun searchHashtag(context: Context, dialog: DialogExt, hashtag: String)
    }
}
