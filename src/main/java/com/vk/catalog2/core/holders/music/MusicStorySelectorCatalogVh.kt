/*
 * Keeps two lists: catalog, the user's own tracks loaded in createView, and shown, which the
 * adapter displays. searchShown decides whether a late catalog answer may replace shown; search
 * results always replace it. Every change rebinds all rows, so the play icons follow the player
 * model after each tap.
 */
package com.vk.catalog2.core.holders.music

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vk.api.audio.AudioGet
import com.vk.api.audio.AudioSearch
import com.vk.bridges.AuthBridge
import com.vk.catalog2.core.CatalogConfiguration
import com.vk.catalog2.core.CatalogEntryPointParams
import com.vk.catalog2.core.blocks.UIBlockMusicTrack
import com.vk.dto.music.MusicTrack
import com.vk.log.L
import com.vtosters.lite.R
import io.reactivex.disposables.Disposable

/**
 * The tracks to pick for a story: the user's own (the catalog) or a search's results. A tap on a row or on its
 * play button goes to the params' click listener; the button shows whether the preview plays.
 */
class MusicStorySelectorCatalogVh(
    private val catalogConfiguration: CatalogConfiguration,
    private val params: CatalogEntryPointParams,
    private val nestedScroll: Boolean
) {
    /**
     * Empty until AudioGet answers, so showCatalog called before then shows no rows.
     */
    private var catalog: List<MusicTrack> = emptyList()
    private var shown: List<MusicTrack> = emptyList()
    /**
     * Set by showSearch, search and openSearch, cleared only by showCatalog; while it is set, a
     * catalog answer is stored but not shown.
     */
    private var searchShown = false
    /**
     * Holds only the latest search, so resetSearch disposes that one alone.
     */
    private var search: Disposable? = null
    private val adapter = Adapter()

    fun createView(inflater: LayoutInflater, container: ViewGroup, state: Bundle?): RecyclerView {
        // Loaded again on each createView; an error is only logged and leaves the list as it was.
        AudioGet(AuthBridge.get().currentUserId()).toUiObservable().subscribe({
            catalog = it
            if (!searchShown) show(it)
        }, { L.error(it) })
        return RecyclerView(inflater.context).apply {
            id = R.id.music_story_tracks
            isNestedScrollingEnabled = nestedScroll
            layoutManager = LinearLayoutManager(inflater.context)
            adapter = this@MusicStorySelectorCatalogVh.adapter
        }
    }

    private fun show(tracks: List<MusicTrack>) {
        shown = tracks
        adapter.notifyDataSetChanged()
    }

    fun showCatalog() {
        searchShown = false
        show(catalog)
    }

    fun isSearchShown() = searchShown

    fun showSearch() {
        searchShown = true
        // Entering search empties the list until results arrive.
        clearResults()
    }

    /** Drops the search under way. */
    fun resetSearch() {
        search?.dispose()
    }

    fun clearResults() = show(emptyList())

    fun search(query: String) {
        searchShown = true
        // Asks for at most 50 tracks; each answer replaces shown whole, and an error is only
        // logged.
        search = AudioSearch(query, false, 50).toUiObservable().subscribe({ show(it) }, { L.error(it) })
    }

    fun openSearch(query: String?) {
        showSearch()
        // A null query opens an empty search without asking the server.
        query?.let { search(it) }
    }

    /** Leaves the search for the catalog; false when the catalog shows. */
    fun onBackPressed(): Boolean {
        // false lets the caller handle back itself when the catalog already shows.
        if (!searchShown) return false
        showCatalog()
        return true
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = shown.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.music_story_track_row, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val track = shown[position]
            val block = UIBlockMusicTrack(track)
            holder.itemView.findViewById<TextView>(R.id.title).text = track.toString()
            // A row tap passes the row's view id and a button tap the button's id, so the listener
            // tells the two apart by viewId.
            holder.itemView.setOnClickListener { params.clickListener.onItemClick(it.id, block) }
            val button = holder.itemView.findViewById<ImageView>(R.id.snippet_play_pause_btn)
            val player = params.playerModel
            // The pause icon shows only while the player plays and its current track equals this
            // row's track.
            button.setImageResource(if (player.isPlaying() && player.currentTrack == track) R.drawable.ic_pause_24 else R.drawable.ic_play_24)
            button.setOnClickListener {
                params.clickListener.onItemClick(it.id, block)
                // Rebinds every row after the tap, so the row that played before gets its play
                // icon back.
                notifyDataSetChanged()
            }
        }
    }
}
