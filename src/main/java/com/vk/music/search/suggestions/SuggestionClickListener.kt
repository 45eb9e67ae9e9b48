/*
 * Click listener that clears suggestion history through the given ClearListener when tapped.
 */
package com.vk.music.search.suggestions

import android.view.View

internal class SuggestionClickListener(private val clearListener: MusicSearchSuggestionsContainer.ClearListener) : View.OnClickListener {
    override fun onClick(v: View?) {
        clearListener.clear()
    }
}
