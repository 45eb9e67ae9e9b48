/*
 * Builds the audio tab as a RecyclerView of text rows drawn from AudioAttachesModel. Each row
 * shows the artist and title, a play or pause icon, and the activated state for the player's
 * track. Binding the last row asks for the next page, and any model change redraws the whole list.
 * The component's model must be an AudioAttachesModel, or construction fails at the cast.
 */
package com.vk.im.ui.components.attaches_history.attaches.vc

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.util.Screen
import com.vk.im.ui.R
import com.vk.im.ui.components.attaches_history.attaches.AudioAttachesComponent
import com.vk.im.ui.components.attaches_history.attaches.model.audio.AudioAttachListItem
import com.vk.im.ui.components.attaches_history.attaches.model.audio.AudioAttachesModel

/** The view of one tab of the attachment history. */
abstract class HistoryAttachesVC {
    abstract val view: View
}

/** The audio tab: a row per track, the one held activated (playing: the pause icon); loads [pageSize] at a time. */
class AudioHistoryAttachesVC(context: Context, private val component: AudioAttachesComponent, private val pageSize: Int) : HistoryAttachesVC() {
    private val model = component.attachesModel as AudioAttachesModel
    override val view = RecyclerView(context)

    init {
        view.layoutManager = LinearLayoutManager(context)
        view.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = model.size()

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context).apply {
                setPadding(Screen.dp(16), Screen.dp(12), Screen.dp(16), Screen.dp(12))
                compoundDrawablePadding = Screen.dp(12)
            }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val item = model.getItem(position)
                val row = holder.itemView as TextView
                row.text = "${item.audio.artist()} – ${item.audio.title()}"
                // Activated for the player's track whether it plays or is paused, so a paused
                // track stays marked.
                row.isActivated = item.state != AudioAttachListItem.State.IDLE
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    if (item.state == AudioAttachListItem.State.PLAYING) R.drawable.ic_pause_24 else R.drawable.ic_play_24, 0, 0, 0)
                // Hands the item built at bind time to the component, so the click carries the
                // state the row shows.
                row.setOnClickListener { component.onAttachClicked(item) }
                // Binding the last row asks for the next page; loadMore ignores the call while a
                // load runs or after paging has ended.
                if (position == itemCount - 1) component.loadMore(pageSize)
            }
        }
        // Redraws every row on each change, including each player state update.
        model.setListener { view.adapter!!.notifyDataSetChanged() }
        // Starts loading the first page as soon as the controller is built.
        component.loadMore(pageSize)
    }
}
