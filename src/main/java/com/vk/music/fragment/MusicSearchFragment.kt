/*
 * Builds the music search screen from three stacked views: a single-line query field, a button
 * that clears the history, and the suggestions list. The model is created in onCreate over the
 * "music_search" preferences and subscribed to. It is then restored from saved state and asked for
 * trends only if it has none. Its events redraw the list. The model outlives the view: it is saved
 * with the fragment's state and is cancelled and unsubscribed only in onDestroy.
 */
package com.vk.music.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.vk.core.fragments.FragmentImpl
import com.vk.core.util.ToastUtils
import com.vk.music.model.MusicSearchSuggestionModel
import com.vk.music.model.MusicSearchSuggestionModelImpl
import com.vk.music.search.suggestions.MusicSearchSuggestionsContainer
import com.vk.navigation.Navigator
import com.vtosters.lite.R

/**
 * The music search's suggestions: the recent searches, then the server's trends. A query searched is added to the
 * recent ones; a suggestion picked goes in the search field and to the front of the recent ones.
 */
class MusicSearchFragment : FragmentImpl(), MusicSearchSuggestionModel.Listener {

    lateinit var model: MusicSearchSuggestionModel
    private var suggestions: MusicSearchSuggestionsContainer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = MusicSearchSuggestionModelImpl(requireContext().getSharedPreferences("music_search", Context.MODE_PRIVATE))
        model.subscribe(this)
        // Restoring comes before the check below, so a restored model that already holds trends
        // skips the network load.
        savedInstanceState?.getBundle(KEY_STATE)?.let { model.restoreState(it) }
        if (model.popular == null) model.loadTrends()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val query = EditText(context)
        query.id = R.id.music_search_query
        query.setHint(R.string.music_search_hint)
        query.imeOptions = EditorInfo.IME_ACTION_SEARCH
        query.setSingleLine()
        // Every editor action lands here. The text is trimmed and blank input is ignored, so "
        // jazz " is stored as "jazz" and "   " stores nothing. Returning true consumes the action.
        query.setOnEditorActionListener { view, _, _ ->
            view.text.toString().trim().takeIf { it.isNotEmpty() }?.let { model.updateRecentSearch(it) }
            true
        }
        val clear = Button(context)
        clear.id = R.id.music_search_clear
        clear.setText(R.string.music_search_clear)
        clear.setOnClickListener {
            model.clearHistory()
            render()
        }
        val list = MusicSearchSuggestionsContainer(context, model)
        list.id = R.id.music_search_suggestions
        // Picking a suggestion only sets the field's text; this line does not start a search.
        list.suggestionsListener = { query.setText(it) }
        suggestions = list
        render()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(query)
            addView(clear)
            addView(list)
        }
    }

    /**
     * Does nothing between onDestroyView and the next onCreateView, since model events still
     * arrive while no list exists.
     */
    private fun render() {
        suggestions?.refresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle(KEY_STATE, model.saveState())
    }

    override fun onDestroyView() {
        // Cleared so that render stops touching a detached view, while the model stays subscribed
        // until onDestroy.
        suggestions = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        model.cancelRequests()
        model.unsubscribe(this)
        super.onDestroy()
    }

    override fun onTrendsLoaded(model: MusicSearchSuggestionModel) = render()
    override fun onRecentChanged(model: MusicSearchSuggestionModel) = render()
    override fun onTrendsError(model: MusicSearchSuggestionModel, error: String) = ToastUtils.showToast(error)

    class Builder : Navigator(MusicSearchFragment::class.java)

    private companion object {
        const val KEY_STATE = "model"
    }
}
