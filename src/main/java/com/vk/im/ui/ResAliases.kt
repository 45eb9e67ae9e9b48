package com.vk.im.ui

// The messenger's resources under the names its code reads them by; each hands on to R.

object ResStrings {
    const val vkim_dialogs_header_filter_all = R.string.vkim_dialogs_header_filter_all
    const val vkim_dialogs_header_filter_unread = R.string.vkim_dialogs_header_filter_unread
    const val vkim_dialogs_list_time_today = R.string.vkim_dialogs_list_time_today
    const val vkim_dialogs_list_time_yesterday = R.string.vkim_dialogs_list_time_yesterday
    const val vkim_dialogs_list_time_this_year = R.string.vkim_dialogs_list_time_this_year
    const val vkim_dialogs_list_time_etc = R.string.vkim_dialogs_list_time_etc
    const val vkim_channel_link_hint = R.string.vkim_channel_link_hint
    const val vkim_chat_make_link_hint = R.string.vkim_chat_make_link_hint
    const val vkim_chat_make_link = R.string.vkim_chat_make_link
    const val vkim_chat_invite_time = R.string.vkim_chat_invite_time
    const val vkim_contacts_syncing = R.string.vkim_contacts_syncing
    const val vkim_contact_request_permission_label_failed = R.string.vkim_contact_request_permission_label_failed
    const val vkim_contacts_sync_failed = R.string.vkim_contacts_sync_failed
    const val vkim_contacts_no_contacts_at_all = R.string.vkim_contacts_no_contacts_at_all
    const val vkim_contacts_add_contact = R.string.vkim_contacts_add_contact
    const val vkim_contacts_no_permission_label = R.string.vkim_contacts_no_permission_label
    const val vkim_contacts_allow_contacts_permission = R.string.vkim_contacts_allow_contacts_permission
    const val vkim_contact_request_permission_syncing = R.string.vkim_contact_request_permission_syncing
    const val vkim_contact_request_permission_label = R.string.vkim_contact_request_permission_label
    const val vkim_search_tab_title_dialogs = R.string.vkim_search_tab_title_dialogs
    const val vkim_search_tab_title_messages = R.string.vkim_search_tab_title_messages
    const val vkim_search_msg_hint_fwd_female = R.string.vkim_search_msg_hint_fwd_female
    const val vkim_search_msg_hint_fwd_male = R.string.vkim_search_msg_hint_fwd_male
    const val vkim_search_msg_hint_reply = R.string.vkim_search_msg_hint_reply
}

object IdRes {
    const val icon = R.id.icon
    const val label = R.id.label
    const val selection = R.id.selection
    const val toolbar = R.id.toolbar
    const val vkim_search = R.id.vkim_search
    const val vkim_search_shadow = R.id.vkim_search_shadow
    const val vkim_search_menu = R.id.vkim_search_menu
    const val vkim_progress = R.id.vkim_progress
    const val vkim_chat_link = R.id.vkim_chat_link
    const val vkim_link_invalidate = R.id.vkim_link_invalidate
    const val vkim_copy = R.id.vkim_copy
    const val vkim_share = R.id.vkim_share
    const val vkim_share_qr = R.id.vkim_share_qr
    const val vkim_link_hint = R.id.vkim_link_hint
    const val avatar = R.id.avatar
    const val online = R.id.online
    const val title = R.id.title
    const val subtitle = R.id.subtitle
    const val kick = R.id.kick
    const val vkim_contacts_no_permission_label = R.id.vkim_contacts_no_permission_label
    const val vkim_content = R.id.vkim_content
    const val vkim_contacts_sync_label = R.id.vkim_contacts_sync_label
    const val vkim_close_btn = R.id.vkim_close_btn
    const val vkim_avatar = R.id.vkim_avatar
    const val vkim_name = R.id.vkim_name
    const val vkim_title = R.id.vkim_title
    const val vkim_fwd_divider = R.id.vkim_fwd_divider
    const val vkim_fwd_hint = R.id.vkim_fwd_hint
    const val vkim_msg_text = R.id.vkim_msg_text
    const val vkim_time = R.id.vkim_time
    const val casper_icon = R.id.casper_icon
    const val text = R.id.text
    const val vkim_recent_clear = R.id.vkim_recent_clear
}

object LayoutRes {
    const val vkim_dialogs_toolbar_filters_item = R.layout.vkim_dialogs_toolbar_filters_item
}

object LayoutRes2 {
    const val vkim_dialogs = R.layout.vkim_dialogs
    const val vkim_dialog = R.layout.vkim_dialog
    const val vkim_chat_make_link = R.layout.vkim_chat_make_link
    const val vkim_chat_settings_members_item = R.layout.vkim_chat_settings_members_item
    const val vkim_msg_search_msg = R.layout.vkim_msg_search_msg
    const val vkim_peer_list_item = R.layout.vkim_peer_list_item
    const val vkim_search_recent_title_vh = R.layout.vkim_search_recent_title_vh
    const val vkim_search_search_in_msgs_vh = R.layout.vkim_search_search_in_msgs_vh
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
