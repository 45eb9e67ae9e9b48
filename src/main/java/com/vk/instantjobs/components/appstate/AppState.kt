package com.vk.instantjobs.components.appstate

enum class AppState {
    /** An activity is started. */
    FOREGROUND,
    /** Activities exist, none started. */
    BACKGROUND,
    /** No activity exists. */
    NEVER_LAUNCHED
}
