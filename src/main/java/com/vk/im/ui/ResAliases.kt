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
    const val vkim_article_protected = R.string.vkim_article_protected
    const val vkim_article_banned = R.string.vkim_article_banned
    const val vkim_msg_list_artist_desc = R.string.vkim_msg_list_artist_desc
    const val vkim_msg_list_wall_title_primary = R.string.vkim_msg_list_wall_title_primary
    const val vkim_msg_list_wall_title_secondary = R.string.vkim_msg_list_wall_title_secondary
    const val vkim_msg_list_poll_subtitle = R.string.vkim_msg_list_poll_subtitle
    const val vkim_copy_to_clipboard_done = R.string.vkim_copy_to_clipboard_done
}

object IdRes {
    const val icon = R.id.icon
    const val label = R.id.label
    const val selection = R.id.selection
    const val toolbar = R.id.toolbar
    const val vkim_search = R.id.vkim_search
    const val vkim_search_shadow = R.id.vkim_search_shadow
    const val vkim_search_menu = R.id.vkim_search_menu
    const val title = R.id.title
    const val time = R.id.time
    const val button = R.id.button
    const val image = R.id.image
    const val content = R.id.content
    const val blocked_layout = R.id.blocked_layout
    const val ic_blocked_view = R.id.ic_blocked_view
    const val blocked_title = R.id.blocked_title
    const val deleted_layout = R.id.deleted_layout
    const val deleted_title = R.id.deleted_title
    const val publisher = R.id.publisher
}

object ColorIds {
    const val vkim_msg_part_longread_mask = R.color.vkim_msg_part_longread_mask
    const val white = R.color.white
    const val muted_black = R.color.muted_black
    const val vkim_msg_part_time_contrast_bg = R.color.vkim_msg_part_time_contrast_bg
}

object DrawableRes {
    const val ic_article_protected_72 = R.drawable.ic_article_protected_72
    const val ic_article_blocked_72 = R.drawable.ic_article_blocked_72
    const val vkim_ic_attach_poll = R.drawable.vkim_ic_attach_poll
    const val vkim_ic_attach_wall_post = R.drawable.vkim_ic_attach_wall_post
}

object LayoutIds {
    const val vkim_msg_part_article = R.layout.vkim_msg_part_article
    const val vkim_msg_part_artist = R.layout.vkim_msg_part_artist
}

object LayoutRes {
    const val vkim_dialogs_toolbar_filters_item = R.layout.vkim_dialogs_toolbar_filters_item
}

object LayoutRes2 {
    const val vkim_dialogs = R.layout.vkim_dialogs
    const val vkim_dialog = R.layout.vkim_dialog
    const val vkim_msg_part_sticker = R.layout.vkim_msg_part_sticker
    const val vkim_msg_part_snippet = R.layout.vkim_msg_part_snippet
}

object AttrRes {
    const val background_content = R.attr.background_content
    const val im_bg_chat = R.attr.im_bg_chat
    const val im_bubble_incoming = R.attr.im_bubble_incoming
    const val im_bubble_outgoing = R.attr.im_bubble_outgoing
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
