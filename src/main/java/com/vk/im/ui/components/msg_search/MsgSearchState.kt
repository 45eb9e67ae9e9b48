/*
 * Holds the accumulated result of a message or peer search: found dialogs and messages, profiles,
 * per-id highlights and user contents, plus the query, mode and source they belong to. Incoming
 * pages are folded in with merge. copyFrom takes another state's values, but first wipes
 * everything through reset when the query differs, so results of an old query never mix with a new
 * one.
 */
package com.vk.im.ui.components.msg_search

import android.util.SparseArray
import com.vk.core.extensions.addAll
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.SearchMode
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.WithUserContent

internal class MsgSearchState(
    var dialogs: MutableList<Dialog> = mutableListOf(),
    var msgs: MutableList<Msg> = mutableListOf(),
    var dialogsById: SparseArray<Dialog> = SparseArray(),
    var profiles: ProfilesSimpleInfo = ProfilesSimpleInfo(),
    var member: Member = Member(),
    var query: String = "",
    var offset: Int? = null,
    var hint: String? = null,
    var messagesEnabled: Boolean = true,
    var peersEnabled: Boolean = true,
    var mode: SearchMode = SearchMode.PEERS,
    var source: Source = Source.NETWORK
) {
    var highlights = SparseArray<CharSequence>()
    var userContents = SparseArray<WithUserContent>()
    var recentDialogs: List<Dialog> = emptyList()
    var peerDialogs: List<Dialog> = emptyList()

    val isMessagesMode: Boolean
        get() = mode == SearchMode.MESSAGES

    val isPeersMode: Boolean
        get() = mode == SearchMode.PEERS

    /**
     * Clears the collections in place, so anyone holding a reference to them sees them emptied.
     * Offset, hint, source, both enabled flags and the recent and peer dialog lists are left as
     * they are.
     */
    fun reset(mode: SearchMode) {
        dialogs.clear()
        msgs.clear()
        dialogsById.clear()
        profiles.clear()
        highlights.clear()
        userContents.clear()
        this.mode = mode

        query = ""
        member = Member()
    }

    /**
     * Example: query is "ab" and state.query is "abc", so reset runs and state's results fill the
     * emptied lists. With equal queries nothing is cleared and state's results are appended.
     */
    fun copyFrom(state: MsgSearchState) {
        if (query != state.query) {
            reset(state.mode)
        }

        mode = state.mode
        source = state.source

        merge(state.dialogs, state.profiles, state.dialogsById, state.msgs, state.highlights, state.userContents)
        // Only the flag for the incoming state's mode is copied; the other flag keeps its current
        // value.
        if (state.isMessagesMode) {
            messagesEnabled = state.messagesEnabled
        }

        if (state.isPeersMode) {
            peersEnabled = state.peersEnabled
        }
        member = state.member
        query = state.query
        recentDialogs = state.recentDialogs
        peerDialogs = state.peerDialogs
    }

    fun merge(newDialogs: Collection<Dialog>,
              newProfiles: ProfilesSimpleInfo,
              newDialogsById: SparseArray<Dialog>,
              newMsgs: Collection<Msg>,
              newHighlights: SparseArray<CharSequence>,
              newUserContents: SparseArray<WithUserContent>) {
        // Skip dialogs that are already present
        val anotherDialogs: MutableList<Dialog> = ArrayList(newDialogs)
        // Dedup compares ids against the current list only. Duplicates inside newDialogs itself
        // are kept, and msgs, highlights and userContents are added without any id check.
        anotherDialogs.removeAll { dialog -> dialogs.any { it.id == dialog.id } }

        dialogs.addAll(anotherDialogs)
        profiles.merge(newProfiles)
        dialogsById.addAll(newDialogsById)
        msgs.addAll(newMsgs)
        highlights.addAll(newHighlights)
        userContents.addAll(newUserContents)
    }
}
