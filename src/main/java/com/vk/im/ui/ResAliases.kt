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
    const val vkim_progress = R.id.vkim_progress
    const val vkim_chat_link = R.id.vkim_chat_link
    const val vkim_link_invalidate = R.id.vkim_link_invalidate
    const val vkim_copy = R.id.vkim_copy
    const val vkim_share = R.id.vkim_share
    const val vkim_share_qr = R.id.vkim_share_qr
    const val vkim_link_hint = R.id.vkim_link_hint
    const val avatar = R.id.avatar
    const val online = R.id.online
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
    const val vkim_chat_make_link = R.layout.vkim_chat_make_link
    const val vkim_chat_settings_members_item = R.layout.vkim_chat_settings_members_item
    const val vkim_msg_search_msg = R.layout.vkim_msg_search_msg
    const val vkim_peer_list_item = R.layout.vkim_peer_list_item
    const val vkim_search_recent_title_vh = R.layout.vkim_search_recent_title_vh
    const val vkim_search_search_in_msgs_vh = R.layout.vkim_search_search_in_msgs_vh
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
