package com.vk.im.engine.internal.api

import android.util.SparseArray
import com.vk.api.base.ApiRequest
import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.internal.merge.etc.ProfilesMergeTask
import com.vk.im.engine.internal.merge.messages.MsgHistoryFromServerMergeTask
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MsgRequestStatus
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.dialogs.BusinessNotifyInfo
import com.vk.im.engine.models.dialogs.DialogApiModel
import com.vk.im.engine.models.dialogs.DialogThemeName
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.NestedMsg
import com.vk.im.engine.models.messages.WithUserContent
import com.vk.im.engine.models.users.User
import com.vk.im.engine.models.users.UserSex
import org.json.JSONArray
import org.json.JSONObject

/** A call of the messenger's API: [parse] reads the answer's "response". */
internal class ImApiRequest<T>(method: String, private val parse: (Any) -> T) : ApiRequest<T>(method) {
    override fun parse(answer: JSONObject): T = parse(answer.get("response"))
}

/** Sends the request and waits for its result (on an engine thread); fails with the request's own error. */
internal fun <T> ApiRequest<T>.run(): T = try {
    toObservable().blockingFirst()
} catch (e: RuntimeException) {
    // Rx wraps a checked error (an API or network error) in a plain RuntimeException.
    throw if (e.javaClass == RuntimeException::class.java) e.cause ?: e else e
}

/** Messages as the API describes them (JSON), and back: the storage keeps what users wrote this way. */
object MsgJson {
    fun parse(json: JSONObject): MsgFromUser = MsgFromUser().apply {
        val content = parseNested(json)
        vkId = json.optInt("id")
        dialogId = json.optInt("peer_id")
        from = content.from
        time = content.time
        body = content.body
        attachList = content.attachList
        fwd = content.fwd
        reply = content.reply
    }

    private fun parseNested(json: JSONObject): NestedMsg = NestedMsg(Member(json.optInt("from_id")),
            json.optLong("date") * 1000, json.optString("text"), list(json.optJSONArray("attachments"), Attach::parse),
            list(json.optJSONArray("fwd_messages"), ::parseNested), json.optJSONObject("reply_message")?.let(::parseNested))

    fun toJson(content: WithUserContent): JSONObject = JSONObject().put("from_id", content.from.id)
            .put("date", content.time / 1000).put("text", content.body)
            .put("attachments", JSONArray(content.attachList.map { it.json }))
            .put("fwd_messages", JSONArray(content.fwd.map(::toJson)))
            .put("reply_message", content.reply?.let(::toJson))
}

internal fun <T> list(array: JSONArray?, parse: (JSONObject) -> T): List<T> =
        (0 until (array?.length() ?: 0)).map { parse(array!!.getJSONObject(it)) }

/** The conversations of an answer with their last messages and the profiles they name. */
internal class Conversations(val dialogs: List<DialogApiModel>, val msgs: List<MsgFromUser>, val profiles: ProfilesSimpleInfo) {
    /** Stores the last messages and the profiles (the caller stores the dialogs). */
    fun mergeMsgsAndProfiles(env: ImEnvironment) {
        msgs.forEach { MsgHistoryFromServerMergeTask(it).merge(env) }
        ProfilesMergeTask(profiles, System.currentTimeMillis()).merge(env)
    }
}

/**
 * A request answered with conversations: `{items: [{peer_id, sort_id, unread_count, is_pinned, title, casper,
 * members, bar, business_notify: {text, description}, business_notify_visible, msg_request, pinned_message,
 * last_message, style (a dialog theme's name), chat_settings}], profiles, groups}` (see [profiles]).
 */
internal fun conversationsRequest(method: String) = ImApiRequest(method) { response ->
    val json = response as JSONObject
    val items = list(json.optJSONArray("items")) { it }
    Conversations(items.map { c ->
        DialogApiModel(c.getInt("peer_id"), c.optLong("sort_id"), c.optInt("unread_count"), c.optBoolean("is_pinned"),
                c.optString("title").ifEmpty { null }, c.optBoolean("casper"),
                c.optJSONArray("members").let { ids -> (0 until (ids?.length() ?: 0)).map { Member(ids!!.getInt(it)) } },
                c.optString("bar").ifEmpty { null },
                c.optJSONObject("business_notify")?.let { BusinessNotifyInfo(it.optString("text"), it.optString("description")) },
                c.optBoolean("business_notify_visible"), MsgRequestStatus.valueOf(c.optString("msg_request", "none").toUpperCase()),
                c.optJSONObject("pinned_message")?.let { MsgJson.toJson(MsgJson.parse(it)).toString() },
                DialogThemeName.values().firstOrNull { it.name.equals(c.optString("style"), true) } ?: DialogThemeName.Default,
                c.optJSONObject("chat_settings")?.toString())
    }, items.mapNotNull { it.optJSONObject("last_message")?.let(MsgJson::parse) }, profiles(json))
}

/** The `profiles` ({id, name (or first_name and last_name), online, last_seen, sex: 1 female, 2 male, verified}) and `groups` of an answer. */
internal fun profiles(json: JSONObject) = ProfilesSimpleInfo().apply {
    users = SparseArray<User>().apply { list(json.optJSONArray("profiles")) { put(it.getInt("id"), User(it.getInt("id"),
        it.optString("name").ifEmpty { "${it.optString("first_name")} ${it.optString("last_name")}".trim() }, false, null,
        listOf(UserSex.FEMALE, UserSex.MALE).getOrElse(it.optInt("sex") - 1) { UserSex.UNKNOWN }, it.optInt("online") == 1,
        it.optLong("last_seen") * 1000, it.optInt("verified") == 1)) } }
    groups = SparseArray<Group>().apply { list(json.optJSONArray("groups")) { put(it.getInt("id"), Group(it.getInt("id"), it.getString("name"))) } }
}
