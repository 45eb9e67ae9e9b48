package com.vk.im.ui

// The messenger's resources under the names its code reads them by; each hands on to R.

object ResStrings {
    const val vkim_dialogs_header_filter_all = R.string.vkim_dialogs_header_filter_all
    const val vkim_dialogs_header_filter_unread = R.string.vkim_dialogs_header_filter_unread
    const val vkim_dialogs_list_time_today = R.string.vkim_dialogs_list_time_today
    const val vkim_dialogs_list_time_yesterday = R.string.vkim_dialogs_list_time_yesterday
    const val vkim_dialogs_list_time_this_year = R.string.vkim_dialogs_list_time_this_year
    const val vkim_dialogs_list_time_etc = R.string.vkim_dialogs_list_time_etc
    const val vkim_permissions_microphone = R.string.vkim_permissions_microphone
}

object IdRes {
    const val icon = R.id.icon
    const val label = R.id.label
    const val selection = R.id.selection
    const val toolbar = R.id.toolbar
    const val vkim_search = R.id.vkim_search
    const val vkim_search_shadow = R.id.vkim_search_shadow
    const val vkim_search_menu = R.id.vkim_search_menu
}

object LayoutRes {
    const val vkim_dialogs_toolbar_filters_item = R.layout.vkim_dialogs_toolbar_filters_item
}

object LayoutRes2 {
    const val vkim_dialogs = R.layout.vkim_dialogs
    const val vkim_dialog = R.layout.vkim_dialog
}

object AttrRes {
    const val background_content = R.attr.background_content
}

object Drawables {
    const val ic_ghost_12 = R.drawable.ic_ghost_12
    const val ic_ghost_18 = R.drawable.ic_ghost_18
    const val ic_message_outline_28 = R.drawable.ic_message_outline_28
    const val ic_message_unread_outline_28 = R.drawable.ic_message_unread_outline_28
}

object MenuRes {
    const val vkim_menu_search = R.menu.vkim_menu_search
}

object UiArrayResources {
    const val months_short = R.array.months_short
}
