package com.vk.music.sections.types

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.util.toActivity
import com.vk.dto.common.VideoFile
import com.vk.dto.music.MusicTrack
import com.vk.dto.music.Section
import com.vk.extensions.setVisible
import com.vk.music.bottomsheets.track.MusicTrackBottomSheet
import com.vk.music.common.MusicPlaybackLaunchContext
import com.vk.music.sections.MusicSectionsModel
import com.vk.music.ui.common.MusicViewHolder
import com.vtosters.lite.R

/** A catalog section: its title and a row of its tracks or of its video clips. */
class MusicSectionHolder(
    parent: ViewGroup,
    viewType: Int,
    @LayoutRes layout: Int,
    private val model: MusicSectionsModel,
    pool: RecyclerView.RecycledViewPool
) : MusicViewHolder<Section>(layout, parent) {

    private val title: TextView = itemView.findViewById(R.id.title)
    private val items = ItemsAdapter(model)

    init {
        itemView.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
            setRecycledViewPool(pool)
            adapter = items
        }
    }

    override fun onBind(item: Section) {
        title.text = item.title
        title.setVisible(!item.title.isNullOrEmpty())
        items.section = item
        items.notifyDataSetChanged()
    }

    /** A row that plays in a section's launch context. */
    interface PlaybackContextListener {
        fun setPlaybackContext(context: MusicPlaybackLaunchContext)
    }

    private class ItemsAdapter(private val model: MusicSectionsModel) : RecyclerView.Adapter<MusicViewHolder<*>>() {
        var section: Section? = null

        private val videos get() = section?.videos.orEmpty()

        override fun getItemCount() = if (videos.isEmpty()) section?.tracks.orEmpty().size else videos.size

        override fun getItemViewType(position: Int) = if (videos.isEmpty()) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicViewHolder<*> =
            if (viewType == 1) MusicSectionVideoClipsHolder(parent) else TrackHolder(parent, model)

        override fun onBindViewHolder(holder: MusicViewHolder<*>, position: Int) {
            val section = section ?: return
            if (holder is MusicSectionVideoClipsHolder) {
                holder.setPlaybackContext(MusicPlaybackLaunchContext.create(section.ref, section.id, section.title))
                holder.bind(videos[position], position)
            } else {
                (holder as TrackHolder).section = section
                holder.bind(section.tracks[position], position)
            }
        }
    }

    private class TrackHolder(parent: ViewGroup, private val model: MusicSectionsModel) : MusicViewHolder<MusicTrack>(R.layout.music_track_row, parent) {
        lateinit var section: Section

        override fun onBind(item: MusicTrack) = bindTrackRow(itemView, section, item, model)
    }

    companion object {
        /** The section type that the view type [viewType] (its ordinal) stands for. */
        @JvmStatic
        fun typeOf(viewType: Int): Section.Type = Section.Type.values()[viewType]
    }
}

/** A row of a flattened track list: the track at its index. */
class MusicFakeAudioSectionHolder(parent: ViewGroup, private val model: MusicSectionsModel) : MusicViewHolder<Section>(R.layout.music_track_row, parent) {
    override fun onBind(item: Section) = bindTrackRow(itemView, item, item.tracks[item.trackIndex], model)
}

/** The title of a flattened track list. */
class MusicFakeAudioSectionHeaderHolder(parent: ViewGroup, compact: Boolean) : MusicViewHolder<Section>(R.layout.music_section_header, parent) {
    private val title: TextView = itemView.findViewById(R.id.title)
    private val subtitle: TextView = itemView.findViewById(R.id.subtitle)

    init {
        if (compact) subtitle.setVisible(false)
    }

    override fun onBind(item: Section) {
        title.text = item.title
        subtitle.text = item.subtitle
    }
}

/**
 * Shows [track] of [section] in a track row (marked while it plays). A tap plays it in the section, or pauses it
 * when it is the track playing; the row's menu button opens the track's menu.
 */
internal fun bindTrackRow(view: View, section: Section, track: MusicTrack, model: MusicSectionsModel) {
    view.findViewById<TextView>(R.id.title).text = track.toString()
    val current = model.playerModel.currentTrack() == track
    view.isActivated = current
    view.setOnClickListener { model.playSectionTrack(section, track, model.playerModel.currentTrack() == track) }
    view.findViewById<View>(R.id.more_button).setOnClickListener {
        view.context.toActivity()?.let { MusicTrackBottomSheet.show(it, track, null, model.launchContext) }
    }
}
