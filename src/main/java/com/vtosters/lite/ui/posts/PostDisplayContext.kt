package com.vtosters.lite.ui.posts

/** How a screen shows entries: whether their options are offered. */
class PostDisplayContext private constructor(val showOptions: Boolean) {

    class PostDisplayContextBuilder {
        private var showOptions = false

        /** Sets up the context of a list of entries: each entry offers its options. */
        fun configure(): PostDisplayContextBuilder {
            showOptions = true
            return this
        }

        fun build() = PostDisplayContext(showOptions)
    }
}
