package com.vk.music.view.holders

import android.view.ViewGroup
import android.widget.TextView
import com.vk.dto.music.Section
import com.vk.music.sections.MusicSectionsModel
import com.vk.music.ui.common.MusicViewHolder
import com.vtosters.lite.R

/** A special section (a mix): its title and subtitle; a tap plays its tracks from the first, or pauses them. */
class MusicSectionAudioSpecialHolder(parent: ViewGroup, private val model: MusicSectionsModel) : MusicViewHolder<Section>(R.layout.music_section_header, parent) {
    private val title: TextView = itemView.findViewById(R.id.title)
    private val subtitle: TextView = itemView.findViewById(R.id.subtitle)

    override fun onBind(item: Section) {
        title.text = item.title
        subtitle.text = item.subtitle
        itemView.setOnClickListener { item.tracks?.firstOrNull()?.let { model.playSectionTrack(item, it, true) } }
    }
}
