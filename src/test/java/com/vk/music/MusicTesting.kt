/*
 * Shared setup for the Robolectric music tests. start writes the test's JSON store to a temporary
 * file, serves it with LocalApiServer, saves the server's URL and the account uid in preferences,
 * and then builds MainActivity. open clicks the launcher button whose text matches a string
 * resource and builds whichever activity that click started, and launch does the same for any
 * intent. Other helpers build track JSON and "owner_id" strings, find views by predicate, read
 * dialogs and run the main looper. After each test, purchases are completed with false, pending
 * work is settled and the server is stopped if start ran.
 */
package com.vk.music

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.vk.api.base.ApiRequest
import com.vk.music.common.Music
import com.vk.music.player.PlayerModel
import com.vtosters.lite.MainActivity
import com.vtosters.lite.auth.VKAccountManager
import com.vtosters.lite.idleUntil
import com.vtosters.lite.data.PurchasesManager
import com.vtosters.lite.settle
import localapi.LocalApiServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo

/**
 * What the music tests share: the local API server on the store a test gives, the device's media renderer (every
 * track lasts [TRACK_MS]), and the screens opened as the launcher opens them.
 */
abstract class MusicTesting {

    /**
     * The rule gives each test fresh files and folders for the store and the server.
     */
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Set only by start, and reassigned directly by tests that replace the server.
     */
    lateinit var server: LocalApiServer
    lateinit var launcher: ActivityController<MainActivity>

    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Fetched from the provider on every access, so it returns whatever player the app currently
     * holds.
     */
    val player: PlayerModel get() = Music.Components.playerProvider().get()

    @Before
    fun renderer() = ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(TRACK_MS, 0) }

    @After
    fun stopServer() {
        PurchasesManager.completePurchases(false)
        settle()
        // The isInitialized check covers tests that never call start.
        if (::server.isInitialized) server.stop()
    }

    /** Starts the server on [store] (the tracks of [tracks] added) and the launcher. */
    fun start(store: JSONObject = JSONObject(), tracks: List<JSONObject> = emptyList()) {
        // Replaces any "tracks" key already in the store with the given list.
        store.put("tracks", JSONArray(tracks))
        server = LocalApiServer(temp.newFile().apply { writeText(store.toString()) }, temp.newFolder())
        // commit writes the settings synchronously, so the host and uid are in place before
        // MainActivity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ApiRequest.HOST_SETTING, server.url)
            .putInt(VKAccountManager.ACCOUNT_UID, ME).commit()
        // setup takes the launcher through create, start and resume.
        launcher = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Taps the launcher's entry [title] and starts the screen it opens. */
    fun open(title: Int): ActivityController<out Activity> {
        // Only the first Button whose text equals the string is clicked; if none matches, the !!
        // fails the test.
        find<Button>(launcher.get().window.decorView) { it.text == app.getString(title) }!!.performClick()
        // nextStartedActivity consumes the intent, so each started screen can be launched only
        // once.
        return launch(shadowOf(launcher.get()).nextStartedActivity)
    }

    @Suppress("UNCHECKED_CAST")
    fun launch(intent: Intent): ActivityController<out Activity> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()

    fun waitFor(done: () -> Boolean) = idleUntil(done = done)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns null once the latest dialog is dismissed, even if earlier dialogs are still showing.
     */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun text(view: View, id: Int) = view.v<TextView>(id).text.toString()

    fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!

    @Suppress("UNCHECKED_CAST")
    fun <F> fragment(screen: ActivityController<out Activity>) = (screen.get() as FragmentActivity).supportFragmentManager.fragments[0] as F

    /**
     * Titles are "Song <id>" and URLs "<id>.mp3"; extra pairs are put last, so they override these
     * defaults.
     */
    fun track(owner: Int, id: Int, vararg extra: Pair<String, Any>) = JSONObject().put("id", id).put("owner_id", owner)
        .put("title", "Song $id").put("artist", "Artist").put("duration", 200).put("url", "$id.mp3").apply { extra.forEach { put(it.first, it.second) } }

    /**
     * For example, ids(2, 1..3) gives ["2_1", "2_2", "2_3"].
     */
    fun ids(owner: Int, range: IntRange) = JSONArray(range.map { "${owner}_$it" })

    @Suppress("UNCHECKED_CAST")
    fun <T : View> find(view: View, test: (T) -> Boolean): T? {
        (view as? T)?.let { if (runCatching { test(it) }.getOrDefault(false)) return it }
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
        return null
    }

    companion object {
        /**
         * 200_000 ms is 200 seconds, the same as each track's "duration" of 200.
         */
        const val TRACK_MS = 200_000
        const val ME = 1
    }
}
