package com.vk.market

import android.app.Dialog
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.vk.api.base.ApiRequest
import com.vtosters.lite.FragmentHostActivity
import com.vtosters.lite.MainActivity
import com.vtosters.lite.idleUntil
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
import java.io.File
import java.time.Duration

/** The market's screens opened as the launcher opens them, their API answered by the local server on README's store. */
abstract class MarketTest {

    @get:Rule
    val temp = TemporaryFolder()

    lateinit var server: LocalApiServer

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = LocalApiServer(File("src/test/resources/localapi/store.json"), temp.newFolder("files"))
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ApiRequest.HOST_SETTING, server.url).commit()
    }

    @After
    fun stopServer() = server.stop()

    /** Clicks the launcher's entry [title]; the screen it opens, started. */
    fun openFromLauncher(title: Int): ActivityController<FragmentHostActivity> {
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        launcher.window.decorView.withText(app.getString(title)).performClick()
        return startNext()
    }

    /** Starts the screen the app asked for last. */
    fun startNext(): ActivityController<FragmentHostActivity> =
        Robolectric.buildActivity(FragmentHostActivity::class.java, shadowOf(app).nextStartedActivity).setup()

    /** Runs the main thread's tasks until [done], the requests answered by the server meanwhile. */
    fun waitFor(done: () -> Boolean) = idleUntil(Duration.ofMillis(20), done)

    fun <T> store(path: String): T = synchronized(server.store) {
        @Suppress("UNCHECKED_CAST")
        path.split('/').fold(server.store as Any) { node, name -> if (node is JSONArray) node.get(name.toInt()) else (node as JSONObject).get(name) } as T
    }

    val latestDialog: Dialog get() = ShadowDialog.getLatestDialog()

    fun FragmentActivity.find(text: String) = window.decorView.find(text)
}

fun View.find(predicate: (View) -> Boolean): View? = if (predicate(this)) this else (this as? ViewGroup)?.let { group ->
    (0 until group.childCount).asSequence().mapNotNull { group.getChildAt(it).find(predicate) }.firstOrNull()
}

/** The shown text view whose text is [text], or null. */
fun View.find(text: String) = find { it is TextView && it.isShown && it.text.toString() == text } as TextView?

fun View.withText(text: String) = find(text) ?: throw AssertionError("No \"$text\" shown")
