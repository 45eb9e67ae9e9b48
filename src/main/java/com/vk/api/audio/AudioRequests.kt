/*
 * Builds requests of the music API. Each sets its parameters in its constructor or in a builder
 * and reads the JSON answer in parse. Two shared readers do the parsing: tracks turns a possibly
 * null array into MusicTrack objects, and playlists turns a page object into a VKList of Playlist
 * with its next_from cursor. The music page builder changes a single request, while the catalog
 * block builder copies its parameters into a new request at each build.
 */
package com.vk.api.audio

import com.vk.api.base.ApiRequest
import com.vk.dto.common.data.UserNotification
import com.vk.dto.common.data.VKList
import com.vk.dto.music.MusicDynamicRestriction
import com.vk.dto.music.MusicTrack
import com.vk.dto.music.Playlist
import com.vk.dto.music.Section
import org.json.JSONArray
import org.json.JSONObject

// The music API's requests.

private fun JSONArray?.tracks(): MutableList<MusicTrack> =
    (0 until (this?.length() ?: 0)).mapTo(ArrayList()) { MusicTrack(this!!.getJSONObject(it)) }

/**
 * A null page object, or one without items, gives an empty list, and nextFrom stays null when the
 * cursor is absent.
 */
private fun JSONObject?.playlists(): VKList<Playlist> = VKList<Playlist>().also { list ->
    val items = this?.optJSONArray("items")
    (0 until (items?.length() ?: 0)).mapTo(list) { Playlist(items!!.getJSONObject(it)) }
    list.nextFrom = this?.optString("next_from", null)
}

/** audio.get: an owner's tracks, by offset and count. */
class AudioGet(ownerId: Int) : ApiRequest<List<MusicTrack>>("audio.get") {
    init {
        param("owner_id", ownerId)
    }

    /**
     * Each setter returns the request, so calls can chain; setting a name again replaces its
     * earlier value.
     */
    fun setOffset(offset: Int) = param("offset", offset)
    fun setCount(count: Int) = param("count", count)

    /** Asks for the tracks' playable links. */
    fun setPlaybackMode() = param("playback", 1)
    fun setPlaybackOptions() = param("need_playback_options", 1)

    /**
     * A response without items gives an empty list rather than an error.
     */
    override fun parse(answer: JSONObject) = answer.getJSONObject("response").optJSONArray("items").tracks()
}

/** audio.getMusicPage: an owner's music page (owner info, playlists, main playlist and tracks) in one request. */
class AudioGetMusicPage private constructor() : ApiRequest<AudioGetMusicPage.MusicPageResponse>("audio.getMusicPage") {

    class MusicPageBuilder(private val ownerId: Int) {
        /**
         * The builder holds one request from the start, so each option call changes it and build
         * returns that same object. Options set after build still change it.
         */
        private val request = AudioGetMusicPage().also { it.param("owner_id", ownerId) }
        fun withOwner(need: Boolean) = request.param("need_owner", if (need) 1 else 0)
        fun withPlaylists(need: Boolean) = request.param("need_playlists", if (need) 1 else 0)
        fun playlistsCount(count: Int) = request.param("playlists_count", count)
        fun audioOffset(offset: Int) = request.param("audio_offset", offset)
        fun audioCount(count: Int) = request.param("audio_count", count)
        fun build(): ApiRequest<MusicPageResponse> = request
    }

    class MusicPageResponse {
        @JvmField var title: String? = null
        @JvmField var subtitle: String? = null
        @JvmField var icon: String? = null
        @JvmField var mainPlaylist: Playlist? = null
        @JvmField var playlists: VKList<Playlist>? = null
        @JvmField var tracks: MutableList<MusicTrack> = ArrayList()
        @JvmField var notifications: MutableList<UserNotification>? = null
    }

    /**
     * Every block of the answer is optional. A missing owner leaves title, subtitle and icon null,
     * missing playlists or notifications leave those null, and missing audios leave tracks empty.
     */
    override fun parse(answer: JSONObject) = MusicPageResponse().apply {
        val response = answer.getJSONObject("response")
        response.optJSONObject("owner")?.let {
            title = it.optString("title")
            subtitle = it.optString("subtitle")
            icon = it.optString("photo")
        }
        mainPlaylist = response.optJSONObject("main_playlist")?.let { Playlist(it) }
        playlists = response.optJSONObject("playlists")?.playlists()
        tracks = response.optJSONObject("audios")?.optJSONArray("items").tracks()
        notifications = response.optJSONArray("notifications")?.let { items ->
            (0 until items.length()).mapTo(ArrayList()) { UserNotification(items.getJSONObject(it).optString("title"), items.getJSONObject(it).optString("text")) }
        }
    }
}

/** audio.getCatalogBlockById: a page of a catalog block's tracks, from a cursor. */
class AudioGetCatalogBlockById {

    class CatalogBlockBuilder(id: String, from: String?, count: Int) {
        /**
         * A null cursor is sent as an empty start_from, and count is kept as text because these
         * values are later copied as string parameters.
         */
        private val params = linkedMapOf("block_id" to id, "start_from" to from.orEmpty(), "count" to count.toString())

        fun setPlaybackMode() = params.put("playback", "1")
        fun setRefresh(refresh: Boolean) = params.put("refresh", if (refresh) "1" else "0")

        /** The page as a section: the block's title, type, cursor and these tracks. */
        fun build(): ApiRequest<Section> = make { answer ->
            val block = answer.getJSONObject("block")
            // A type name that matches no Section.Type, or is absent, becomes
            // Section.Type.unknown.
            Section(block.getString("id"), Section.Type.values().find { it.name == block.optString("type") } ?: Section.Type.unknown).apply {
                title = block.optString("title")
                source = block.optString("source", null)
                nextFrom = block.optString("next_from", null)
                // The tracks sit beside the block in the response, not inside it.
                tracks = answer.optJSONArray("audios").tracks()
            }
        }

        fun buildTracks(): ApiRequest<List<MusicTrack>> = make { it.optJSONArray("audios").tracks() }

        /**
         * Each call makes a new anonymous request and copies the parameters set so far into it. A
         * later setPlaybackMode or setRefresh reaches only requests built after it.
         */
        private fun <T> make(reader: (JSONObject) -> T) = object : ApiRequest<T>("audio.getCatalogBlockById") {
            override fun parse(answer: JSONObject) = reader(answer.getJSONObject("response"))
        }.also { request -> params.forEach { (name, value) -> request.param(name, value) } }
    }
}

/** audio.getSearchTrends: the queries most searched now. */
class AudioGetSearchTrends(count: Int) : ApiRequest<VKList<String>>("audio.getSearchTrends") {
    init {
        param("count", count)
    }

    override fun parse(answer: JSONObject): VKList<String> {
        val items = answer.getJSONObject("response").getJSONArray("items")
        // Each trend item must have a name; a missing items array or a missing name throws.
        return (0 until items.length()).mapTo(VKList()) { items.getJSONObject(it).getString("name") }
    }
}

/** audio.getRestrictionPopup: the popup that tells why a track is restricted. */
class AudioGetRestrictionPopup(audioId: String, accessKey: String?) : ApiRequest<MusicDynamicRestriction>("audio.getRestrictionPopup") {
    init {
        param("audio_id", audioId)
        accessKey?.let { param("access_key", it) }
    }

    override fun parse(answer: JSONObject) = MusicDynamicRestriction(answer.getJSONObject("response"))
}

/** audio.addToPlaylist: adds a track to a playlist. */
class AudioAddToPlaylist(playlist: Playlist, track: MusicTrack) : ApiRequest<Int>("audio.addToPlaylist") {
    init {
        param("owner_id", playlist.ownerId)
        param("playlist_id", playlist.id)
        param("audio_ids", track.A1())
    }

    /**
     * The whole response is read as a number, and a response that is not an int throws.
     */
    override fun parse(answer: JSONObject) = answer.getInt("response")
}

/** audio.getPlaylists: an owner's playlists. */
class AudioGetPlaylists(ownerId: Int) : ApiRequest<VKList<Playlist>>("audio.getPlaylists") {
    init {
        param("owner_id", ownerId)
    }

    /**
     * The page reader gets the response object, so the playlists and the cursor come from
     * response.items and response.next_from.
     */
    override fun parse(answer: JSONObject) = answer.getJSONObject("response").playlists()
}
