package com.vk.music

import com.vtosters.lite.FragmentHostActivity

/** Hosts the player screen (AudioPlayerFragment). */
class AudioPlayerActivity : FragmentHostActivity()
