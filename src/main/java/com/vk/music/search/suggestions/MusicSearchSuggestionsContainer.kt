/*
 * Shows search history and recommendations as one list, each section a header adapter plus an
 * items adapter, all merged into this RecyclerView. refresh copies both lists from the model and
 * shows each header only when its list has items. The model's load callbacks are observed only
 * while attached, and each calls refresh again. A tapped suggestion goes to suggestionsListener
 * and then to the model.
 */
package com.vk.music.search.suggestions

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.widget.LifecycleListener
import com.vk.lists.MergedAdapter
import com.vk.music.model.MusicSearchSuggestionModel
import com.vk.music.view.search.adapter.MusicSearchSuggestionsHeaderAdapter
import com.vk.music.view.search.adapter.SearchSuggestionsAdapter

@SuppressLint("ViewConstructor")
class MusicSearchSuggestionsContainer(context: Context, private val model: MusicSearchSuggestionModel) : RecyclerView(context) {

    /**
     * Only the history header gets a click path, through SuggestionClickListener to
     * ClearListener.clear.
     */
    private val primaryHeaderAdapter = MusicSearchSuggestionsHeaderAdapter(SuggestionClickListener(ClearListener()))
    private val secondaryHeaderAdapter = MusicSearchSuggestionsHeaderAdapter()

    private var primarySuggestionsAdapter = SearchSuggestionsAdapter { dispatchSuggestion(it) }
    private var secondarySuggestionsAdapter = SearchSuggestionsAdapter { dispatchSuggestion(it) }

    init {
        // Adapter order fixes screen order: history header, history, recommendations header,
        // recommendations.
        adapter = MergedAdapter.of(primaryHeaderAdapter,
                primarySuggestionsAdapter,
                secondaryHeaderAdapter,
                secondarySuggestionsAdapter)
        layoutManager = LinearLayoutManager(context)
    }

    var suggestionsListener: (String) -> Unit = { _ -> }

    internal inner class ClearListener : LifecycleListener(), View.OnClickListener {
        /**
         * Clears the model's history, then empties the history adapter and passes null to hide its
         * header.
         */
        fun clear() {
            model.clearHistory()
            primarySuggestionsAdapter.setItems(emptyList())
            primaryHeaderAdapter.setItem(null)
        }

        override fun onClick(view: View?) {
        }
    }

    private fun dispatchSuggestion(query: String) {
        suggestionsListener.invoke(query)

        // Any non-null item shows the history header, even if history was empty before this pick.
        primaryHeaderAdapter.setItem(Any())

        model.selectQuery(query)
    }

    fun refresh() {
        primarySuggestionsAdapter.setItems(model.getHistory())
        // An empty history leaves the items section empty and passes null, which hides the header.
        primaryHeaderAdapter.setItem(if (model.getHistory().isEmpty()) null else visibleMarker)
        secondaryHeaderAdapter.setItem(if (model.getRecommendations() != null && model.getRecommendations()?.isNotEmpty() == true) visibleMarker else null)
        secondarySuggestionsAdapter.setItems(model.getRecommendations())

        // Null recommendations mean they have not been loaded yet; onLoaded or onLoadError from
        // the model then calls refresh again.
        if (model.getRecommendations() == null) {
            model.loadRecommendations()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Registered only while attached, so model events before attaching or after detaching do
        // not refresh the list.
        model.addListener(modelListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        model.removeListener(modelListener)
    }

    private val modelListener = object : MusicSearchSuggestionModel.Listener {
        override fun onLoadError(model: MusicSearchSuggestionModel,
                                 error: String) {
            refresh()
        }

        override fun onLoaded(model: MusicSearchSuggestionModel) {

            refresh()
        }

        override fun onLoading(model: MusicSearchSuggestionModel) {

        }
    }

    companion object {
        // A non-null item shows a header, null hides it.
        private val visibleMarker = Any()
    }

}
