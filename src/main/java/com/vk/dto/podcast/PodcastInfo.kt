/*
 * Reads a podcast's page from one JSON object in its property initialisers. Missing keys give null
 * for the optional texts, owners and trailer, and false for the flags. subscribed and
 * notificationsEnabled can be changed after reading.
 */
package com.vk.dto.podcast

import com.vk.dto.music.MusicTrack
import org.json.JSONObject

/** A podcast's page: its title, category, cover, description, owners, trailer, and the user's subscription to it. */
class PodcastInfo(o: JSONObject) {
    val title: String = o.optString("title")
    val category: String? = o.optString("category", null)
    val cover: String? = o.optString("cover", null)
    val description: String? = o.optString("description", null)
    val ownersText: String? = o.optString("owners_text", null)
    val owners: List<Owner>? = o.optJSONArray("owners")?.let { a -> (0 until a.length()).map { Owner(a.getJSONObject(it).optString("photo")) } }
    val trailer: MusicTrack? = o.optJSONObject("trailer")?.let { MusicTrack(it) }
    var subscribed = o.optBoolean("is_subscribed")
    var notificationsEnabled = o.optBoolean("notifications_enabled")
    val notificationsAvailable = o.optBoolean("notifications_available")

    /**
     * getAvatarUrl ignores its size and gives null for an empty photo, which is what a missing
     * photo key yields.
     */
    class Owner(private val photo: String) {
        @Suppress("UNUSED_PARAMETER")
        fun getAvatarUrl(size: Int): String? = photo.ifEmpty { null }
    }
}
