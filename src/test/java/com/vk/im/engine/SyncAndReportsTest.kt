package com.vk.im.engine

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import android.util.SparseArray
import com.vk.im.engine.commands.users.MissingUserIdCollector
import com.vk.im.engine.commands.users.UserIdClassifier
import com.vk.im.engine.models.sync.ImBgSyncMode
import com.vk.im.engine.models.users.User
import com.vk.im.engine.reporters.MsgSendReporter
import com.vk.im.engine.reporters.PendingSendRemover
import com.vk.im.engine.synchelper.ImEngineSyncHelper
import com.vk.im.engine.synchelper.SyncCmdService
import com.vk.im.engine.utils.collection.IntArraySet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncAndReportsTest {

    @Test
    fun syncCommandsFromOtherAppsReachTheSyncHelper() {
        val controller = Robolectric.buildService(SyncCmdService::class.java).create()
        val messenger = Messenger(controller.get().onBind(Intent()))
        fun send(vararg fields: Pair<String, Any>) {
            val bundle = Bundle()
            for ((key, value) in fields) if (value is Int) bundle.putInt(key, value) else bundle.putString(key, value as String)
            messenger.send(Message.obtain().apply { data = bundle })
            shadowOf(Looper.getMainLooper()).idle()
        }
        val start = arrayOf("cmd_name" to "start_sync", "cmd_version" to 1, "args_sender_package_name" to "other.app",
                "args_sync_mode" to "LIGHT", "args_cause" to "PUSH")
        send(*start.copyOf().also { it[1] = "cmd_version" to 2 })
        send(*start.copyOfRange(0, 4))
        assertNull(ImEngineSyncHelper.syncMode)
        send(*start)
        assertEquals(ImBgSyncMode.LIGHT, ImEngineSyncHelper.syncMode)
        send("cmd_name" to "stop_sync", "cmd_version" to 1, "args_sender_package_name" to "other.app", "args_cause" to "LOGOUT")
        assertNull(ImEngineSyncHelper.syncMode)

        controller.destroy()
        send(*start)
        assertNull(ImEngineSyncHelper.syncMode)
    }

    @Test
    fun pendingSendRemoverDropsThePendingReport() {
        val listener = object : MsgSendReporter.Listener {}
        val key = MsgSendReporter.key(2000000001, 5)
        MsgSendReporter.pending[key] = listener
        MsgSendReporter.pending[MsgSendReporter.key(2000000001, 6)] = listener
        var reported = false
        MsgSendReporter.reporterHandler.postAtTime({ reported = true }, MsgSendReporter, SystemClock.uptimeMillis() + 1000)
        PendingSendRemover(listener, 2000000001, 5).run()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertFalse(reported)
        assertEquals(setOf(MsgSendReporter.key(2000000001, 6)), MsgSendReporter.pending.keys)
    }

    @Test
    fun userIdsSplitIntoMissingAndFlagged() {
        val users = SparseArray<User>().apply { put(1, User(1, "Ann")); put(2, User(2, "Bob", true)) }
        val missing = IntArraySet()
        listOf(1, 2, 3, 3).forEach(MissingUserIdCollector(users, missing)::accept)
        assertEquals(listOf(3), missing.toList())
        val missing2 = IntArraySet()
        val flagged = IntArraySet()
        listOf(1, 2, 3).forEach(UserIdClassifier(users, missing2, flagged)::accept)
        assertEquals(listOf(3), missing2.toList())
        assertEquals(listOf(2), flagged.toList())
    }
}
