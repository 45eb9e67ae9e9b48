/*
 * Three fixed layouts a message search can take, as sealed singletons.
 */
package com.vk.im.ui.components.msg_search

sealed class MsgSearchLayout {
    object TwoTabs : MsgSearchLayout()

    object PeersOnly : MsgSearchLayout()

    object MsgsOnly : MsgSearchLayout()
}
