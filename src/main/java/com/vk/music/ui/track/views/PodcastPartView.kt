/*
 * Shows a podcast episode as three stacked text views: its title, its length, and an action label.
 * The owner sets that label's text and visibility through the two setters, and actionView stays
 * public so the owner can attach listeners to it.
 */
package com.vk.music.ui.track.views

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.dto.music.MusicTrack
import com.vk.extensions.setVisible

/** An episode's title and length, and the label of its play action. */
class PodcastPartView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val title = TextView(context)
    private val subtitle = TextView(context)
    val actionView = TextView(context)

    init {
        orientation = VERTICAL
        addView(title)
        addView(subtitle)
        addView(actionView)
    }

    fun setTrack(track: MusicTrack) {
        title.text = track.title
        // formatElapsedTime reads the duration as seconds, so 125 shows as "02:05" and 3725 as
        // "1:02:05".
        subtitle.text = DateUtils.formatElapsedTime(track.duration.toLong())
    }

    /**
     * text is a string resource id, passed to setText(int).
     */
    fun setActionViewText(text: Int) = actionView.setText(text)

    fun setActionViewVisibility(visible: Boolean) = actionView.setVisible(visible)
}
