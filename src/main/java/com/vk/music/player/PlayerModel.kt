package com.vk.music.player

/** The music player's model: what plays (the music area gives its members). */
interface PlayerModel
