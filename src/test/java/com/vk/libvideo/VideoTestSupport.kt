/*
 * Runs a LocalApiServer over a store file and a files folder in the test's TemporaryFolder, points
 * the app's API host setting at it and writes two video files. Screens open as a user would open
 * them: MainActivity is built, an entry is clicked by its text, and the next screen is hosted in a
 * FragmentHostActivity built from the intent Robolectric recorded. find and click walk the view
 * tree by exact text, and idle and waitFor advance the main looper. Construct it before opening
 * any screen, and call stop when the test ends.
 */
package com.vk.libvideo

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.vk.api.base.ApiRequest
import com.vtosters.lite.FragmentHostActivity
import com.vtosters.lite.MainActivity
import com.vtosters.lite.idleUntil
import localapi.LocalApiServer
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The local API server on a store the test gives, and the app's screens opened from the launcher. */
class VideoTestSupport(private val temp: TemporaryFolder, store: String) {

    /**
     * The store JSON is written to the file before the server is built on it.
     */
    val server = LocalApiServer(temp.newFile("store.json").apply { writeText(store) }, temp.newFolder("files"))

    init {
        // commit writes synchronously, so the host setting is in place before any activity sends a
        // request.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString(ApiRequest.HOST_SETTING, server.url).commit()
        // Only these two names are served; any other file named in the store is missing.
        listOf("v360.mp4", "v720.mp4").forEach { File(server.filesDir, it).writeText("video") }
    }

    /** Clicks the launcher's entry [title] and gives the screen it opens. */
    fun <T : Fragment> openFromLauncher(title: String): T {
        // setup takes the launcher through create, start and resume.
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(launcher.window.decorView, title)
        return next(launcher)
    }

    /** Opens the video [title] from the launcher's video list, once the video screen has it. */
    fun openVideo(title: String): VideoFragment {
        val list = openFromLauncher<Fragment>("Videos")
        // The list loads asynchronously, so the test waits until the title is shown.
        waitFor { find(list.requireView(), title) != null }
        click(list.requireView(), title)
        val screen = next<VideoFragment>(list.requireActivity())
        // The screen fetches its video asynchronously; tests start only once it is set.
        waitFor { screen.video != null }
        return screen
    }

    /** The screen that [from] started, in its host. */
    fun <T : Fragment> next(from: Activity): T {
        // nextStartedActivity removes the intent from Robolectric's queue, so each call takes the
        // next started screen. single() throws if the host holds no fragment or more than one.
        val host = Robolectric.buildActivity(FragmentHostActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        @Suppress("UNCHECKED_CAST")
        return host.supportFragmentManager.fragments.single() as T
    }

    /**
     * Depth-first in child order, returning the first TextView whose text equals the string
     * exactly.
     */
    fun find(view: View, text: String): TextView? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    fun click(view: View, text: String) {
        // A missing label fails like an assertion, with the text in the message.
        val target = find(view, text) ?: throw AssertionError("No \"$text\"")
        target.performClick()
        // Idling after the click runs whatever the click posted to the main looper.
        idle()
    }

    /** Clicks the line [text] of the sheet shown last. */
    fun clickInDialog(text: String) {
        // Idling first lets the dialog opened by the previous click show and become the latest
        // one.
        idle()
        click(latestDialog()!!.window!!.decorView, text)
    }

    /**
     * The dialog Robolectric's ShadowDialog recorded last.
     */
    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /**
     * Button is a TextView, so its branch must come first for button labels to be left out.
     */
    fun lines(view: View): List<String> = when (view) {
        is Button -> emptyList()
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { lines(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Defaults to 20 ms of main-looper time.
     */
    fun idle(time: Duration = Duration.ofMillis(20)) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /**
     * Delegates to idleUntil with the condition.
     */
    fun waitFor(done: () -> Boolean) = idleUntil(done = done)

    fun stop() = server.stop()
}
