/*
 * Lays out a search bar in code as a row of back arrow, query field and voice button. Callers set
 * its hint, background and listeners, choose which icons show, and read the query as a stream of
 * text change events.
 */
package com.vk.core.view.search

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.jakewharton.rxbinding2.widget.RxTextView
import com.vk.extensions.setVisible
import com.vtosters.lite.R

/** A search field: a back arrow, the query, and a voice input button. */
class ModernSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val back = ImageView(context).apply { setImageResource(R.drawable.ic_back_24) }
    private val query = EditText(context).apply {
        // With an id, Android's view state saving keeps the field's text when the screen is
        // recreated.
        id = R.id.search_query
        setSingleLine()
    }
    private val voice = ImageView(context).apply {
        id = R.id.search_voice
        setImageResource(R.drawable.ic_voice_24)
    }

    init {
        addView(back)
        // Zero width with weight 1 lets the query fill the space between the two icons.
        addView(query, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(voice)
    }

    fun setSearchBoxBackground(drawable: Drawable?) {
        query.background = drawable
    }

    fun setHint(hint: Int) = query.setHint(hint)

    fun setRightIconVoice(voiceIcon: Boolean) = voice.setVisible(voiceIcon)

    /**
     * Only turns clicks on the voice button on or off; the button stays visible, while
     * setRightIconVoice hides or shows it.
     */
    fun setVoiceIsAvailable(available: Boolean) {
        voice.isEnabled = available
    }

    fun setBackArrowAllowedInEditMode(allowed: Boolean) = back.setVisible(allowed)

    /**
     * Replaces any listeners set earlier on the two icons.
     */
    fun setListeners(onBack: () -> Unit, onVoice: () -> Unit) {
        back.setOnClickListener { onBack() }
        voice.setOnClickListener { onVoice() }
    }

    fun setQuery(text: String) = query.setText(text)

    /** The query's changes, the current text first. */
    fun textChangeEvents() = RxTextView.textChangeEvents(query)
}
