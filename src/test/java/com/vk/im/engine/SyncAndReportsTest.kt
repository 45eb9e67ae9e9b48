/*
 * Robolectric tests run the messenger engine against the local API server that ImTestApp sets up.
 * They check four paths: sync commands sent over a Messenger to SyncCmdService reach
 * ImEngineSyncHelper, a pending send report is dropped by PendingSendRemover or by the server's
 * answer, user ids are split into missing and flagged sets and profiles are fetched by source, and
 * a request disposed while waiting for a reply puts no error into RxJavaPlugins. All tests share
 * ImEngine.instance and the server's JSON store. Main-looper work runs only when a test idles the
 * looper itself, so each step idles it before asserting.
 */
package com.vk.im.engine

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import android.preference.PreferenceManager
import android.util.SparseArray
import com.vk.api.base.ApiRequest
import com.vk.im.engine.commands.etc.ProfilesGetCmd
import com.vk.im.engine.commands.etc.ProfilesInfoGetArgs
import com.vk.im.engine.commands.messages.MsgSendCmd
import com.vk.im.engine.commands.users.MissingUserIdCollector
import com.vk.im.engine.internal.api.ImApiRequest
import com.vk.im.engine.internal.merge.etc.ProfilesMergeTask
import com.vk.im.engine.models.ProfilesIds
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.commands.users.UserIdClassifier
import com.vk.im.engine.models.sync.ImBgSyncMode
import com.vk.im.engine.models.users.User
import com.vk.im.engine.reporters.MsgSendReporter
import com.vk.im.engine.reporters.PendingSendRemover
import com.vk.im.engine.synchelper.ImEngineSyncHelper
import com.vk.im.engine.synchelper.SyncCmdService
import com.vk.im.engine.utils.collection.IntArraySet
import com.vk.im.ui.ImTestApp
import com.vk.im.ui.waitFor
import io.reactivex.plugins.RxJavaPlugins
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.ServerSocket
import java.time.Duration

/** On the messenger's local server: [ImTestApp]. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ImTestApp::class)
class SyncAndReportsTest {
    /**
     * The engine's message storage, read to see which server messages a sync has brought in.
     */
    private val messages = ImEngine.instance.storage().messages()

    /**
     * Appends a message with the given id from user 2 in peer 2, dated NOW + id (id 14 gives
     * 1_700_000_014, so later ids sort later). The append holds the store's lock, so it does not
     * run together with other code that synchronizes on the store.
     */
    private fun serverMessage(id: Int) = synchronized(ImTestApp.server.store) {
        ImTestApp.server.store.getJSONArray("messages").put(JSONObject().put("id", id).put("peer_id", 2).put("from_id", 2).put("date", ImTestApp.NOW + id))
    }

    @Test
    fun syncCommandsFromOtherAppsReachTheSyncHelper() {
        // create() runs the service's onCreate. onBind gives the binder the Messenger wraps, so
        // messages reach the service the way another app's would.
        val controller = Robolectric.buildService(SyncCmdService::class.java).create()
        val messenger = Messenger(controller.get().onBind(Intent()))
        // Int values go in with putInt and every other value is cast to String. Idling the looper
        // after sending lets the service handle the message before the next assert.
        fun send(vararg fields: Pair<String, Any>) {
            val bundle = Bundle()
            for ((key, value) in fields) if (value is Int) bundle.putInt(key, value) else bundle.putString(key, value as String)
            messenger.send(Message.obtain().apply { data = bundle })
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The full, valid start command. The next two sends are altered copies of it.
        val start = arrayOf("cmd_name" to "start_sync", "cmd_version" to 1, "args_sender_package_name" to "other.app",
                "args_sync_mode" to "LIGHT", "args_cause" to "PUSH")
        // The same command with cmd_version set to 2 instead of 1.
        send(*start.copyOf().also { it[1] = "cmd_version" to 2 })
        // Keeps indices 0 to 3 only, so args_cause is missing.
        send(*start.copyOfRange(0, 4))
        // Neither altered command started a sync.
        assertNull(ImEngineSyncHelper.syncMode)
        send(*start)
        assertEquals(ImBgSyncMode.LIGHT, ImEngineSyncHelper.syncMode)
        // While the sync runs, the server's new messages come into the storage.
        waitFor { messages.getHistoryEntry(12) != null }
        // Added after message 12 arrived. Moving the clock 30 seconds lets the running sync fetch
        // it.
        serverMessage(14)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitFor { messages.getHistoryEntry(14) != null }
        // A stop command with cause LOGOUT clears the sync mode at once.
        send("cmd_name" to "stop_sync", "cmd_version" to 1, "args_sender_package_name" to "other.app", "args_cause" to "LOGOUT")
        assertNull(ImEngineSyncHelper.syncMode)
        // Message 15 is added only after the stop. Neither 60 seconds of looper time nor 300 ms of
        // real time for the engine's threads brings it into storage.
        serverMessage(15)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        Thread.sleep(300)
        assertNull(messages.getHistoryEntry(15))

        // After the service is destroyed, the same valid start command no longer sets a mode.
        controller.destroy()
        send(*start)
        assertNull(ImEngineSyncHelper.syncMode)
    }

    @Test
    fun pendingSendRemoverDropsThePendingReport() {
        // A listener that uses only the interface's default members. Only its identity matters for
        // the map.
        val listener = object : MsgSendReporter.Listener {}
        val key = MsgSendReporter.key(2000000001, 5)
        MsgSendReporter.pending[key] = listener
        // A second key for message 6 shows that removal works per key.
        MsgSendReporter.pending[MsgSendReporter.key(2000000001, 6)] = listener
        var reported = false
        // A runnable posted under the MsgSendReporter token, due one second later. The later
        // assertFalse(reported) expects PendingSendRemover to cancel callbacks posted under that
        // token.
        MsgSendReporter.reporterHandler.postAtTime({ reported = true }, MsgSendReporter, SystemClock.uptimeMillis() + 1000)
        PendingSendRemover(listener, 2000000001, 5).run()
        // Moves the clock past the one-second mark, so the runnable would have run had it still
        // been queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(reported)
        assertFalse(key in MsgSendReporter.pending.keys)
        assertTrue(MsgSendReporter.key(2000000001, 6) in MsgSendReporter.pending.keys)

        // A message sent through the engine has its report pending until the server's answer removes it.
        val sent = ImEngine.instance.submit(this, MsgSendCmd(2, "hi"))
        // The key uses peer 2 and the local id that the submitted message got.
        val sentKey = MsgSendReporter.key(2, sent.localId)
        // The report is pending as soon as submit returns.
        assertTrue(sentKey in MsgSendReporter.pending.keys)
        // Idling lets the server's answer arrive, and the answer removes the key.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(sentKey in MsgSendReporter.pending.keys)
    }

    @Test
    fun userIdsSplitIntoMissingAndFlagged() {
        // User 1 is plain. User 2 is built with the extra true argument.
        val users = SparseArray<User>().apply { put(1, User(1, "Ann")); put(2, User(2, "Bob", true)) }
        val missing = IntArraySet()
        // Only 3 is absent from users. The duplicate 3 is stored once because the target is a set.
        listOf(1, 2, 3, 3).forEach(MissingUserIdCollector(users, missing)::accept)
        assertEquals(listOf(3), missing.toList())
        val missing2 = IntArraySet()
        val flagged = IntArraySet()
        // 3 is not in users and goes to missing. 2 was built with true and goes to flagged. 1 goes
        // to neither.
        listOf(1, 2, 3).forEach(UserIdClassifier(users, missing2, flagged)::accept)
        assertEquals(listOf(3), missing2.toList())
        assertEquals(listOf(2), flagged.toList())

        // Asked with the network as source, the engine fetches the users its storage lacks.
        ProfilesMergeTask(ProfilesSimpleInfo().apply { this.users = SparseArray<User>().apply { put(2, User(2, "Old")) } }, 0).merge(ImEngine.instance)
        // The server can answer only for user 3.
        synchronized(ImTestApp.server.store) { ImTestApp.server.store.put("users", JSONArray("""[{"id": 3, "first_name": "Bob", "last_name": "Lee"}]""")) }
        // Asks for users 2 and 3 from the given source.
        fun get(source: Source) = ImEngine.instance.submit(this, ProfilesGetCmd(ProfilesInfoGetArgs(source,
                ProfilesIds().apply { this.users.add(2); this.users.add(3) }))).toSimpleInfo().users
        // Asked from the cache, the engine gives only the stored user 2.
        assertEquals(1, get(Source.CACHE).size())
        val got = get(Source.NETWORK)
        // User 2 keeps its stored name. User 3 comes from the server, with first and last name
        // joined as "Bob Lee".
        assertEquals(listOf("Old", "Bob Lee"), listOf(got[2].name, got[3].name))
    }

    @Test
    fun aRequestDisposedDuringItsReadDropsItsError() {
        val errors = ArrayList<Throwable>()
        // Catches errors that Rx cannot deliver to a subscriber, such as one raised after
        // disposal.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        // Port 0 binds a free port. The test accepts the connection but never writes, so the
        // request waits for a reply.
        ServerSocket(0).use { silent ->
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ApiRequest.HOST_SETTING, "http://localhost:${silent.localPort}").commit()
            // The empty handlers mean an error can reach the global handler only if it is emitted
            // after disposal.
            val request = ImApiRequest("users.get") { it }.toObservable().subscribe({}, {})
            // accept() returns once the request has connected, and the request is disposed while
            // it waits. use then closes the socket, which ends the blocked read.
            silent.accept().use { request.dispose() }
        }
        // Gives the request's thread time to fail after the socket closes.
        Thread.sleep(300)
        // Reset before asserting, so a failed assert does not leave the handler installed.
        RxJavaPlugins.reset()
        assertEquals(emptyList<Throwable>(), errors)
    }
}
