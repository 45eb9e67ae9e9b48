package com.vk.im.engine.models.attaches

import com.vk.dto.stickers.StickerAnimation
import com.vk.im.engine.models.CallState
import com.vk.im.engine.models.ImageList
import com.vk.im.engine.models.Member
import org.json.JSONArray
import com.vk.im.engine.models.Sticker
import org.json.JSONObject

/** An attachment of a message, kept as the API object that describes it: its "type", "link" and other fields. */
open class Attach(val json: JSONObject) {
    /** The attachment's address: what a copy of it shows. */
    fun defaultText(): String = field("link")

    /** The attachment's id in this device's storage (an upload is told by it). */
    val localId: Int get() = json.optInt("local_id")

    /** Its owner: a user, or a group (minus its id). */
    val ownerId: Int get() = json.optInt("owner_id")

    protected fun images(name: String): ImageList = ImageList.parse(json.optJSONArray(name))

    protected fun field(name: String): String = json.optString(name)

    companion object {
        @JvmStatic
        fun parse(json: JSONObject): Attach = when (json.optString("type")) {
            "video" -> AttachVideo(json)
            "audio" -> AttachAudio(json)
            "doc" -> AttachDoc(json)
            "wall_reply" -> AttachWallReply(json)
            "link" -> AttachLink(json)
            "money_transfer" -> AttachMoneyTransfer(json)
            "money_request" -> AttachMoneyRequest(json)
            "playlist" -> AttachPlaylist(json)
            "artist" -> AttachArtist(json)
            "call" -> AttachCall(json)
            "poll" -> AttachPoll(json)
            "story" -> AttachStory(json)
            "mini_app" -> AttachMiniApp(json)
            "deleted" -> AttachDeleted(json)
            "audio_message" -> AttachAudioMsg(json)
            "article" -> AttachArticle(json)
            "event" -> AttachEvent(json)
            "narrative" -> AttachNarrative(json)
            "sticker" -> AttachSticker(json)
            "wall" -> AttachWall(json)
            else -> Attach(json)
        }
    }
}

class AttachVideo(json: JSONObject) : Attach(json) {
    fun description(): String = field("description")
}

class AttachAudio(json: JSONObject) : Attach(json) {
    fun title(): String = field("title")

    fun artist(): String = field("artist")

    fun url(): String = field("url")
}

class AttachDoc(json: JSONObject) : Attach(json) {
    fun size(): Long = json.optLong("size")

    fun description(): String = field("description")
}

class AttachWallReply(json: JSONObject) : Attach(json) {
    fun text(): String = field("text")
}

class AttachLink(json: JSONObject) : Attach(json) {
    fun title(): String = field("title")

    fun url(): String = field("url")
}

class AttachMoneyTransfer(json: JSONObject) : Attach(json) {
    fun description(): String = field("description")
}

/** A request for money: the [amount] asked and the amount [collected] so far. */
class MoneyRequest(val amount: String, val collected: String)

class AttachMoneyRequest(json: JSONObject) : Attach(json) {
    fun moneyRequest(): MoneyRequest = MoneyRequest(field("amount"), field("collected"))
}

class AttachPlaylist(json: JSONObject) : Attach(json) {
    fun title(): String = field("title")
}

class AttachArtist(json: JSONObject) : Attach(json) {
    fun name(): String = field("name")

    val isBlocked: Boolean get() = json.optBoolean("is_blocked")

    val image: ImageList get() = images("image")
}

class AttachCall(json: JSONObject) : Attach(json) {
    fun initiator(): Member = Member(json.optInt("initiator_id"))

    fun state(): CallState = CallState.valueOf(field("state").toUpperCase())

    /** In seconds. */
    fun duration(): Int = json.optInt("duration")
}

class AttachPoll(json: JSONObject) : Attach(json) {
    val poll: Poll get() = Poll(json.optJSONObject("poll")?.optString("title").orEmpty())

    class Poll(val title: String)
}

enum class AttachSyncState { DONE, UPLOAD_REQUIRED, ERROR }

/** A story: [remoteImage] its preview, [localImage] the file of one still uploading; it expires at "expires_at" (s). */
class AttachStory(json: JSONObject) : Attach(json) {
    val isOneTime: Boolean get() = json.optBoolean("is_one_time")

    /** Deleted by its owner, or hidden from this user: no preview. */
    val isDeleted: Boolean get() = json.optBoolean("is_deleted")

    val syncState: AttachSyncState get() = AttachSyncState.valueOf(json.optString("sync_state", "DONE"))

    val remoteImage: ImageList get() = images("image")

    val localImage: String? get() = json.optString("local_image").ifEmpty { null }

    fun isExpired(serverTimeMs: Long): Boolean = json.optLong("expires_at") * 1000 < serverTimeMs
}

/** A long read: its state ("available", "protected", "banned" or "deleted"), [title] and cover. */
class AttachArticle(json: JSONObject) : Attach(json) {
    private val state get() = field("state")
    val isAvailable get() = state == "available"
    val isProtected get() = state == "protected"
    val isBanned get() = state == "banned"
    val isDeleted get() = state == "deleted"
    val title: String get() = field("title")
    val image: ImageList get() = images("image")
}

class AttachEvent(json: JSONObject) : Attach(json) {
    val title: String get() = field("title")
    val caption: String get() = field("caption")
    val image: ImageList get() = images("image")

    /** When it takes place, in ms; 0: not given. */
    val time: Long get() = json.optLong("time") * 1000
}

/** A narrative: a set of stories under a [title]. */
class AttachNarrative(json: JSONObject) : Attach(json) {
    val title: String get() = field("title")
    val image: ImageList get() = images("image")
}

/** A wall post. */
class AttachWall(json: JSONObject) : Attach(json) {
    val text: String get() = field("text")
}

/** A sticker; the animation it gets is kept with it ("animation_url"). */
class AttachSticker(json: JSONObject) : Attach(json) {
    var sticker: Sticker = Sticker(json.optInt("sticker_id"), images("images"),
        json.optString("animation_url").ifEmpty { null }?.let { StickerAnimation(it) })
        set(value) {
            field = value
            json.put("animation_url", value.animation?.url)
        }
}

class AttachMiniApp(json: JSONObject) : Attach(json) {
    fun title(): String = field("title")
}

/** An attachment removed by its owner. */
class AttachDeleted(json: JSONObject) : Attach(json)

/** A voice message: its file ("link"), its duration in seconds and its waveform (loudness levels 0..31). */
class AttachAudioMsg(json: JSONObject = JSONObject().put("type", "audio_message")) : Attach(json) {
    fun setLocalFileUri(uri: String) {
        json.put("link", uri)
    }

    fun setDuration(duration: Int) {
        json.put("duration", duration)
    }

    fun setWaveform(waveform: ByteArray?) {
        json.put("waveform", JSONArray(waveform?.map { it.toInt() }.orEmpty()))
    }
}
