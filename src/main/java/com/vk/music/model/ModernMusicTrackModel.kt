package com.vk.music.model

/** The track model the player's notification is made with (see MusicTrackModelImpl). */
interface ModernMusicTrackModel
