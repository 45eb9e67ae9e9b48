package com.vk.newsfeed

import android.app.Activity
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vk.api.base.ApiRequest
import com.vk.discover.DiscoverDataProvider
import com.vtosters.lite.FragmentHostActivity
import com.vtosters.lite.MainActivity
import com.vtosters.lite.auth.VKAccountManager
import com.vtosters.lite.idleUntil
import localapi.LocalApiServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/** The app's screens over a local API server holding [store], signed in as user [USER]; screens open from the launcher. */
class NewsfeedScreens(temp: TemporaryFolder, store: JSONObject, port: Int = 0) {

    private val storeFile: File = temp.newFile().apply { writeText(store.toString()) }
    private val files = temp.newFolder()
    var server = LocalApiServer(storeFile, files, port)

    init {
        // The app keeps the discover feed while it runs; each test starts the app anew.
        (DiscoverDataProvider::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString(ApiRequest.HOST_SETTING, server.url).putInt(VKAccountManager.ACCOUNT_UID, USER)
            .putString(VKAccountManager.ACCOUNT_NAME, "Ann").commit()
    }

    val store: JSONObject get() = server.store

    fun restartServer() {
        val port = server.url.substringAfterLast(':').toInt()
        server = LocalApiServer(storeFile.apply { writeText(server.store.toString()) }, files, port)
    }

    /** Clicks the launcher's button [title] and starts the screen it opens. */
    fun openFromLauncher(title: Int): ActivityController<FragmentHostActivity> {
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val buttons = (launcher.window.decorView as ViewGroup).findAll<android.widget.Button>()
        buttons.first { it.text == launcher.getString(title) }.performClick()
        return Robolectric.buildActivity(FragmentHostActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().visible()
    }

    companion object {
        const val USER = 10

        /** Runs the main thread's work until [done], for at most 5 s. */
        fun waitFor(done: () -> Boolean) = idleUntil(done = done)

        /** Lets time pass on the main thread (so that the next tap is not a repeated one). */
        fun pause() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        fun post(ownerId: Int, id: Int, text: String, vararg attachments: JSONObject) = JSONObject().put("type", "post")
            .put("owner_id", ownerId).put("id", id).put("text", text).put("date", 1_600_000_000)
            .put("owner", JSONObject().put("id", ownerId).put("name", "Owner $ownerId")).put("attachments", JSONArray(attachments))

        fun View.allViews(): List<View> =
            listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

        inline fun <reified T : View> View.findAll(): List<T> = allViews().filterIsInstance<T>()

        /** The texts of the list's rows on screen. */
        fun RecyclerView.texts(): List<String> = findAll<TextView>().map { it.text.toString() }

        fun Activity.list(): RecyclerView = window.decorView.findAll<RecyclerView>().first()
    }
}
