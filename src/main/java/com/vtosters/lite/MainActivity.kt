package com.vtosters.lite

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import com.vk.im.ui.bridges.ImBridge

/** The launcher: the app's screens open from here, each through the app's own navigation. */
class MainActivity : VKActivity() {

    /** One entry per screen: its title and what opens it. */
    private val screens: List<Pair<Int, () -> Unit>> = listOf(
        R.string.vkim_dialogs_title to { ImBridge.instance.getNavigator().openDialogs(this) }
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
