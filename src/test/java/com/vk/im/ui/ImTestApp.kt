/*
 * A test application that starts the app signed in as user 1 against a local API server. Before
 * VKApplication.onCreate runs, it writes STORE to a temporary file, creates a LocalApiServer on
 * that file, and commits the server's URL and the account to the default preferences. The
 * companion keeps the server and the seed data for tests to read and change. Top-level helpers
 * open started screens, find the launcher's Messages entry, look up a conversation in the server's
 * store and idle the main looper until a condition holds.
 */
package com.vk.im.ui

import android.app.Activity
import android.preference.PreferenceManager
import android.view.View
import com.vk.api.base.ApiRequest
import com.vtosters.lite.FragmentHostActivity
import com.vtosters.lite.MainActivity
import com.vtosters.lite.VKApplication
import com.vtosters.lite.auth.VKAccountManager
import com.vtosters.lite.idleUntil
import localapi.LocalApiServer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The app signed in as user 1 ("Me"), on the local API server with the messenger's store [STORE]. */
class ImTestApp : VKApplication() {
    override fun onCreate() {
        // The file is deleted when the JVM exits.
        val store = File.createTempFile("store", ".json").apply { writeText(STORE.toString()); deleteOnExit() }
        server = LocalApiServer(store, store.parentFile!!)
        // Committed before super.onCreate, so the app finds the host and account when it starts.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(ApiRequest.HOST_SETTING, server.url)
            .putInt(VKAccountManager.ACCOUNT_UID, 1).putString(VKAccountManager.ACCOUNT_NAME, "Me").commit()
        super.onCreate()
    }

    companion object {
        /**
         * Set in onCreate. Reading it before the application is created throws.
         */
        lateinit var server: LocalApiServer

        /**
         * The peer id of the group chat "Team".
         */
        const val CHAT = 2_000_000_001
        /**
         * The base for message dates. Each message adds its id, so a higher id means a later date.
         */
        const val NOW = 1_700_000_000L

        private fun msg(id: Int, peer: Int, from: Int, text: String) =
            JSONObject().put("id", id).put("peer_id", peer).put("from_id", from).put("date", NOW + id).put("text", text)

        /**
         * The seed data: a dialog with Ann (peer 2), the chat Team with members 1 to 3 and message
         * 11 pinned, and group -5 with a pending message request. Messages 10 to 13 are spread
         * over these three peers.
         */
        val STORE: JSONObject = JSONObject()
            .put("profiles", org.json.JSONArray("""[{"id": 1, "name": "Me"}, {"id": 2, "name": "Ann"}, {"id": 3, "name": "Bob"}]"""))
            .put("groups", org.json.JSONArray("""[{"id": 5, "name": "Shop"}]"""))
            .put("conversations", org.json.JSONArray("""[{"peer_id": 2},
                {"peer_id": $CHAT, "title": "Team", "members": [1, 2, 3], "unread_count": 2, "casper": true,
                 "bar": "Ann invited you", "pinned_message_id": 11},
                {"peer_id": -5, "unread_count": 1, "msg_request": "pending", "business_notify_visible": true,
                 "business_notify": {"text": "Order shipped", "description": "On its way"}}]"""))
            .put("messages", org.json.JSONArray()
                .put(msg(10, 2, 2, "Hi [id1|Me]"))
                .put(msg(11, CHAT, 1, "Plan").put("attachments", org.json.JSONArray()
                    .put(JSONObject().put("type", "link").put("title", "Doc").put("url", "https://example.org/plan"))))
                .put(msg(12, CHAT, 2, "ok").put("fwd_messages", org.json.JSONArray().put(msg(0, CHAT, 3, "forwarded"))))
                .put(msg(13, -5, -5, "Your order")))
    }
}

/** The screen that [from] started, in its host. */
fun next(from: Activity): FragmentHostActivity =
    Robolectric.buildActivity(FragmentHostActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()

/** Taps the launcher's "Messages" and gives the dialogs list it opens. */
fun openMessages(): FragmentHostActivity {
    // setup() takes the launcher through create, start and resume, so its views exist.
    val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val found = ArrayList<View>()
    launcher.window.decorView.findViewsWithText(found, "Messages", View.FIND_VIEWS_WITH_TEXT)
    // Exactly one view may match "Messages".
    found.single().performClick()
    return next(launcher)
}

/** The server's conversation with [peer]. */
fun conversation(peer: Int): JSONObject = ImTestApp.server.store.getJSONArray("conversations").let { a ->
    (0 until a.length()).map { a.getJSONObject(it) }.single { it.getInt("peer_id") == peer }
}

/** Runs the main looper until [condition] holds (the engine answers from its own threads). */
fun waitFor(condition: () -> Boolean) = idleUntil(Duration.ofMillis(20), condition)
