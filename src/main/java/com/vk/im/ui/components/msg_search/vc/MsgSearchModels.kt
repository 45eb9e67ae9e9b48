package com.vk.im.ui.components.msg_search.vc

import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.SearchMode
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.WithUserContent

/** What the search's rows report. */
interface VcCallback {
    fun onDialogClick(dialog: Dialog, info: ProfilesSimpleInfo, position: Int)

    fun onMsgClick(dialog: Dialog, msgId: Int, position: Int)

    fun onClearRecentClick()

    fun onSearchInMsgsClick()

    /** A page of [mode] was scrolled to its end. */
    fun onLoadMore(mode: SearchMode)
}

/** The row of hints: [dialogs] to pick from. */
class MsgSearchAdapterModels(val dialogs: List<Dialog>, val profiles: ProfilesSimpleInfo, val enabled: Boolean)

/** The row that turns to the messages' tab. */
object MsgSearchAdapterModels1

/** A message found: its [body] as shown (the query marked), and the [content] (it, or a message it nests) that holds the query. */
class MsgSearchAdapterModels2(private val msg: Msg, private val dialog: Dialog, private val profiles: ProfilesSimpleInfo,
    private val body: CharSequence, private val content: WithUserContent, private val resultFromIt: Boolean) {
    fun msg() = msg

    fun dialog() = dialog

    fun profiles() = profiles

    fun body() = body

    fun content() = content

    /** Searched in its dialog only: the row names the sender, not the dialog. */
    fun isResultFromIt() = resultFromIt
}

/** A dialog found. */
class MsgSearchAdapterModels3(private val dialog: Dialog, private val profiles: ProfilesSimpleInfo, private val enabled: Boolean) {
    fun dialog() = dialog

    fun profiles() = profiles

    fun isEnabled() = enabled
}

/** A line of text in the list ([text]: nothing found). */
class MsgSearchAdapterModels5(val text: String)

/** The row telling that the results could not be loaded. */
object MsgSearchAdapterModels6

/** The title of the recent dialogs, with the button that clears them. */
object MsgSearchAdapterModels7

/** Tells [callback] that the list of a page of [mode] reached its end. */
open class SearchLoaderListener(private val callback: VcCallback, private val mode: SearchMode) {
    fun onListEnd() = callback.onLoadMore(mode)
}

class TwoTabsDialogsListener(callback: VcCallback) : SearchLoaderListener(callback, SearchMode.PEERS)

class TwoTabsMessagesListener(callback: VcCallback) : SearchLoaderListener(callback, SearchMode.MESSAGES)

class PeersTabListener(callback: VcCallback) : SearchLoaderListener(callback, SearchMode.PEERS)

class MsgsTabListener(callback: VcCallback) : SearchLoaderListener(callback, SearchMode.MESSAGES)
