/*
 * Data holders and callbacks for the search lists. Plain classes carry dialogs, found messages and
 * hint text. Data-less objects mark rows that are told apart only by their kind. Paging listeners
 * turn a list's end into VcCallback.onLoadMore with a search mode fixed at construction.
 */
package com.vk.im.ui.components.msg_search.vc

import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.SearchMode
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.WithUserContent

interface VcCallback {
    fun onDialogClick(dialog: Dialog, info: ProfilesSimpleInfo, position: Int)

    fun onMsgClick(dialog: Dialog, msgId: Int, position: Int)

    fun onClearRecentClick()

    fun onSearchInMsgsClick()

    fun onLoadMore(mode: SearchMode)
}

/**
 * The single enabled flag covers every dialog in the row; VhHints passes it to each hint it binds.
 */
class MsgSearchAdapterModels(val dialogs: List<Dialog>, val profiles: ProfilesSimpleInfo, val enabled: Boolean)

/**
 * This object and the two below hold no data, so one instance serves every row of its kind.
 */
object SearchInMsgsModel

class FoundMsgModel(private val msg: Msg, private val dialog: Dialog, private val profiles: ProfilesSimpleInfo,
    private val body: CharSequence, private val content: WithUserContent, private val resultFromIt: Boolean) {
    fun msg() = msg

    fun dialog() = dialog

    fun profiles() = profiles

    fun body() = body

    fun content() = content

    fun isResultFromIt() = resultFromIt
}

class PeerModel(private val dialog: Dialog, private val profiles: ProfilesSimpleInfo, private val enabled: Boolean) {
    fun dialog() = dialog

    fun profiles() = profiles

    fun isEnabled() = enabled
}

class MsgSearchHintModel(val text: String)

object OfflineModel

object RecentTitleModel

/**
 * Each subclass only fixes the mode: the two dialog listeners ask for PEERS and the two message
 * listeners for MESSAGES, and all of them forward through the same onListEnd.
 */
open class SearchLoaderListener(private val callback: VcCallback, private val mode: SearchMode) {
    fun onListEnd() = callback.onLoadMore(mode)
}

class TwoTabsDialogsListener(callback: VcCallback) : SearchLoaderListener(callback, SearchMode.PEERS)

class TwoTabsMessagesListener(callback: VcCallback) : SearchLoaderListener(callback, SearchMode.MESSAGES)

class PeersTabListener(callback: VcCallback) : SearchLoaderListener(callback, SearchMode.PEERS)

class MsgsTabListener(callback: VcCallback) : SearchLoaderListener(callback, SearchMode.MESSAGES)
