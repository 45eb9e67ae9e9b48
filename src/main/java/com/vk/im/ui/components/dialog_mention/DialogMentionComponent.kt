/*
 * Each setQuery cancels the previous search and reads the dialog from the engine's cache off the
 * main thread. It then filters the members, stores the result in the fields the inner adapter
 * reads, and reports it to the callback. onCreateView creates the list and onDetach drops it;
 * results arriving while there is no list only update the fields. Tapping a row reports that
 * member with the profiles of the last result.
 */
package com.vk.im.ui.components.dialog_mention

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.concurrent.VkExecutors
import com.vk.core.util.RxUtil
import com.vk.core.util.Screen
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.DialogExtGetCmd
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.Suggestion
import com.vk.im.ui.base.Component
import com.vk.im.ui.formatters.DisplayNameFormatter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The chat's members that a mention's query names (a word of their name starts with it; the signed-in member is
 * left out), from the dialog the engine keeps, as a list; a click picks one.
 */
class DialogMentionComponent(private val engine: ImEngine) : Component() {
    private val names = DisplayNameFormatter()
    private var callback: DialogMentionComponentCallback? = null
    private var members: List<Member> = emptyList()
    private var profiles = ProfilesInfo(ProfilesSimpleInfo())
    private var list: RecyclerView? = null
    /**
     * The pending cache read of the last query, disposed by each new query, by onDetach and by
     * onDestroy.
     */
    private var loading: Disposable? = null

    fun setCallback(callback: DialogMentionComponentCallback) {
        this.callback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, root: ViewGroup, vs: ViewStub, savedState: Bundle?): View =
        RecyclerView(root.context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = Adapter()
            list = this
        }

    /** Looks for the members of dialog [dialogId] that [query] names; a null query clears the list. */
    fun setQuery(dialogId: Int, query: String?) {
        // Cancelling first keeps a slower earlier query from replacing a newer result.
        loading?.dispose()
        if (query == null) {
            // A null query empties the list but keeps the last profiles.
            show(emptyList(), profiles)
            return
        }
        loading = engine.submitSingle(DialogExtGetCmd(dialogId, Source.CACHE)).subscribeOn(VkExecutors.cacheScheduler())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ dialog ->
                val me = engine.getConfig().getMember()
                // A member is kept when it is not the signed-in member and some space-separated
                // word of its formatted name starts with query, ignoring case. For example, the
                // query "ba" keeps a member shown as "Foo Barr" through "Barr". An empty query
                // keeps every other member.
                show(dialog.dialog.members.filter { member ->
                    member != me && names.format(member, dialog.profiles).split(' ').any { it.startsWith(query, true) }
                }, ProfilesInfo(dialog.profiles))
                // show runs first, so the suggestion carries the members and profiles just stored.
                callback?.onSuggestionLoaded(Suggestion(Suggestion.Result(members, profiles)))
            }, RxUtil.errorConsumer())
    }

    private fun show(members: List<Member>, profiles: ProfilesInfo) {
        // The adapter reads these fields, so both are replaced before it is told to redraw.
        this.members = members
        this.profiles = profiles
        list?.adapter?.notifyDataSetChanged()
    }

    /** The view is let go (its list is no longer shown). */
    fun onDetach() {
        loading?.dispose()
        list = null
    }

    override fun onDestroy() {
        loading?.dispose()
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = members.size

        /**
         * Rows are plain text views with 16 dp side and 12 dp vertical padding.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context).apply {
            setPadding(Screen.dp(16), Screen.dp(12), Screen.dp(16), Screen.dp(12))
        }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val member = members[position]
            (holder.itemView as TextView).text = names.format(member, profiles.toSimpleInfo())
            holder.itemView.setOnClickListener { callback?.onMemberSelected(member, profiles) }
        }
    }
}
