package com.vk.im.ui.components.msg_search

/** How the search shows its results: dialogs and messages in two tabs, or one of them alone. */
sealed class MsgSearchLayout {
    object TwoTabs : MsgSearchLayout()

    object PeersOnly : MsgSearchLayout()

    object MsgsOnly : MsgSearchLayout()
}
