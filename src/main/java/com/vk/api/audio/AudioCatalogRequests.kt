package com.vk.api.audio

import com.vk.api.base.ApiRequest
import com.vk.dto.common.MusicVideoFile
import com.vk.dto.common.VideoFile
import com.vk.dto.common.data.VKList
import com.vk.dto.music.MusicTrack
import com.vk.dto.music.Section
import com.vk.dto.podcast.PodcastInfo
import org.json.JSONArray
import org.json.JSONObject

// The requests of the music catalog, the track menu and the podcast pages.

private fun <T> JSONArray?.map(item: (JSONObject) -> T): VKList<T> =
    (0 until (this?.length() ?: 0)).mapTo(VKList()) { item(this!!.getJSONObject(it)) }

/** audio.getCatalog: a page of the catalog's sections, from a cursor. */
class AudioGetCatalog(startFrom: String?, count: Int) : ApiRequest<VKList<Section>>("audio.getCatalog") {
    init {
        startFrom?.let { param("start_from", it) }
        if (count > 0) param("count", count)
    }

    override fun parse(answer: JSONObject): VKList<Section> {
        val response = answer.getJSONObject("response")
        return response.optJSONArray("items").map {
            val type = Section.Type.values().find { type -> type.name == it.optString("type") } ?: Section.Type.unknown
            Section(it.getString("id"), type, it.optString("title"), it.optString("subtitle", null), "catalog", 0, null,
                it.optJSONArray("audios").map(::MusicTrack), null, null, it.optString("next_from", null),
                it.optJSONArray("videos").map<VideoFile> { v -> if (v.has("artist")) MusicVideoFile(v) else VideoFile().apply { title = v.optString("title") } },
                null, 0, null)
        }.apply { nextFrom = response.optString("next_from", null) }
    }
}

/** audio.search: the tracks whose artist or title holds the query (performerOnly: whose artist is it). */
class AudioSearch(query: String, performerOnly: Boolean, count: Int) : ApiRequest<List<MusicTrack>>("audio.search") {
    init {
        param("q", query)
        param("performer_only", if (performerOnly) 1 else 0)
        param("count", count)
    }

    override fun parse(answer: JSONObject) = answer.getJSONObject("response").optJSONArray("items").map(::MusicTrack)
}

/** audio.getRecommendations: tracks like the target one. */
class AudioGetRecommendations(target: MusicTrack) : ApiRequest<List<MusicTrack>>("audio.getRecommendations") {
    init {
        param("target_audio", target.A1())
    }

    override fun parse(answer: JSONObject) = answer.getJSONObject("response").optJSONArray("items").map(::MusicTrack)
}

/** An action on tracks (audio.add, audio.delete, fave.addAudio, ...): the method and its parameters; the answer is a number. */
class AudioAction(method: String, vararg params: Pair<String, Any>) : ApiRequest<Int>(method) {
    init {
        params.forEach { (name, value) -> param(name, value.toString()) }
    }

    override fun parse(answer: JSONObject) = answer.getInt("response")
}

/** podcasts.getPodcast: a podcast's page and its episodes. */
class PodcastsGetPodcast(ownerId: Int) : ApiRequest<Pair<PodcastInfo, List<MusicTrack>>>("podcasts.getPodcast") {
    init {
        param("owner_id", ownerId)
    }

    override fun parse(answer: JSONObject): Pair<PodcastInfo, List<MusicTrack>> {
        val response = answer.getJSONObject("response")
        return PodcastInfo(response.getJSONObject("podcast")) to response.optJSONArray("episodes").map(::MusicTrack)
    }
}
