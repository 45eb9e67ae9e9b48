package com.vtosters.lite

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import com.vk.bridges.AuthBridge
import com.vk.dto.music.Section
import com.vk.music.fragment.AudioPlayerFragment
import com.vk.music.fragment.MusicFragment
import com.vk.music.fragment.MusicSearchFragment

/** The launcher: the app's screens open from here, each through the app's own navigation. */
class MainActivity : VKActivity() {

    /** One entry per screen: its title and what opens it. */
    private val screens: List<Pair<Int, () -> Unit>> = listOf(
        R.string.music_player to { AudioPlayerFragment.AudioPlayerNavigator().open(this) },
        R.string.music_my to { MusicFragment.Builder(AuthBridge.get().currentUserId()).open(this) },
        R.string.music_top to { MusicFragment.Builder(Section("top_audios", Section.Type.top_audios)).open(this) },
        R.string.music_search to { MusicSearchFragment.Builder().open(this) }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        for ((title, open) in screens) {
            val button = Button(this)
            button.setText(title)
            button.setOnClickListener { open() }
            list.addView(button)
        }
        setContentView(ScrollView(this).apply { addView(list) })
    }
}
