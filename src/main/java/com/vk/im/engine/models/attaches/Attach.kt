package com.vk.im.engine.models.attaches

import com.vk.im.engine.models.CallState
import com.vk.im.engine.models.Member
import org.json.JSONArray
import org.json.JSONObject

/** An attachment of a message, kept as the API object that describes it: its "type", "link" and other fields. */
open class Attach(val json: JSONObject) {
    /** The attachment's address: what a copy of it shows. */
    fun defaultText(): String = field("link")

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
}

class AttachCall(json: JSONObject) : Attach(json) {
    fun initiator(): Member = Member(json.optInt("initiator_id"))

    fun state(): CallState = CallState.valueOf(field("state").toUpperCase())

    /** In seconds. */
    fun duration(): Int = json.optInt("duration")
}

class AttachPoll(json: JSONObject) : Attach(json)

class AttachStory(json: JSONObject) : Attach(json)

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
