package com.vk.music.podcasts.page.toolbar

import com.vk.dto.podcast.PodcastInfo

/** The podcast page's header: it shows a podcast, in the theme's colours. */
abstract class PodcastPageToolbarViewController {
    abstract fun applyTheme()
    abstract fun bind(info: PodcastInfo)
}
