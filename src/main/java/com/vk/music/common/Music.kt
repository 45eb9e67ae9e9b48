package com.vk.music.common

import com.vk.music.player.PlayerModel

/** The music parts that other screens reach, under the music restrictions. */
object Music {

    val musicRestrictionBridge = RestrictionBridge()

    class RestrictionBridge {
        private val models = Models()

        fun models() = models
    }

    class Models {
        /** The app's player model: the music area sets it when the app starts; until then, one that plays nothing. */
        var playerModel: PlayerModel = object : PlayerModel {}

        fun playerModel() = playerModel
    }
}
