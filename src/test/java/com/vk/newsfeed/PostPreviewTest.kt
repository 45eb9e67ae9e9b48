/*
 * Tests the screen that previews a post another app asks to publish, against a local API server.
 * The store is seeded with app 1 in two photo sizes, the signed-in user's profile and group 7. The
 * screen is opened either from the launcher or through PostPreviewFragment.Builder with an app id
 * and a query-string of post parameters. Tests check the request text, the chosen photo, the
 * author row and the publish path: a new "wall" entry, a "post_id" result and a finished activity.
 * Other tests cover the error state and retry after API errors, a failed publish and a stopped
 * server. start and stop bracket every test around the shared screens field.
 */
package com.vk.newsfeed

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.vk.newsfeed.NewsfeedScreens.Companion.USER
import com.vk.newsfeed.NewsfeedScreens.Companion.list
import com.vk.newsfeed.NewsfeedScreens.Companion.texts
import com.vk.newsfeed.NewsfeedScreens.Companion.waitFor
import com.vk.newsfeed.postpreview.PostPreviewFragment
import com.vtosters.lite.FragmentHostActivity
import com.vtosters.lite.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The preview of a post an app asks to publish, on the local API server. */
@RunWith(RobolectricTestRunner::class)
class PostPreviewTest {

    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var screens: NewsfeedScreens

    @Before
    fun start() {
        // App 1 has photos 40 and 200 px wide; the author row comes from the "profiles" entry for
        // USER, or from group 7 when owner_id is -7.
        screens = NewsfeedScreens(temp, JSONObject()
            .put("apps", JSONArray().put(JSONObject().put("id", 1).put("name", "Quiz")
                .put("photo", JSONArray().put(JSONObject().put("width", 40).put("url", "p40")).put(JSONObject().put("width", 200).put("url", "p200")))))
            .put("profiles", JSONArray().put(JSONObject().put("id", USER).put("name", "Ann Lee")))
            .put("groups", JSONArray().put(JSONObject().put("id", 7).put("name", "Chess club"))))
    }

    @After
    fun stop() = screens.server.stop()

    /**
     * These helpers throw through !! when the id names no view in the activity.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun Activity.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()

    /**
     * params is a query string; the tests pass owner_id, from_group and message in it.
     */
    private fun open(appId: Int, params: String) = Robolectric.buildActivity(FragmentHostActivity::class.java,
        PostPreviewFragment.Builder(appId, params).createIntent(RuntimeEnvironment.getApplication())).setup().visible().get()

    @Test
    fun theLauncherPreviewsAPostOnTheUsersWallAndPublishesIt() {
        val activity = screens.openFromLauncher(com.vtosters.lite.R.string.screen_post_preview).get()
        waitFor { activity.shown(R.id.post_preview_content) }
        assertEquals("Quiz asks to post on your wall", activity.text(R.id.post_preview_app_info))
        // The photo view's content description carries the chosen photo's URL; of the widths 40
        // and 200, the test expects the 200 one.
        assertEquals("p200", activity.findViewById<View>(R.id.post_preview_app_photo)!!.contentDescription)
        assertTrue(activity.list().texts()[0].startsWith("Ann "))
        activity.click(R.id.post_preview_publish)
        waitFor { activity.isFinishing }
        // The first post on the wall gets id 1, which comes back in the result intent's "post_id"
        // extra.
        assertEquals(1, shadowOf(activity).resultIntent.getIntExtra("post_id", 0))
        assertEquals(USER, screens.store.getJSONArray("wall").getJSONObject(0).getInt("owner_id"))
    }

    @Test
    fun aGroupPostsOnItsWallWhenFromGroupIsSet() {
        // A negative owner_id names a community, so -7 is group 7; from_group=1 makes the
        // community the author, which the author row and the stored "owner" name reflect.
        val activity = open(1, "owner_id=-7&from_group=1&message=Hello")
        waitFor { activity.shown(R.id.post_preview_content) }
        assertEquals("Quiz asks to post on the community Chess club", activity.text(R.id.post_preview_app_info))
        assertTrue(activity.list().texts()[0].startsWith("Chess club"))
        assertTrue(activity.list().texts().contains("Hello"))
        activity.click(R.id.post_preview_publish)
        waitFor { activity.isFinishing }
        val post = screens.store.getJSONArray("wall").getJSONObject(0)
        assertEquals(-7 to "Hello", post.getInt("owner_id") to post.getString("text"))
        assertEquals("Chess club", post.getJSONObject("owner").getString("name"))
    }

    @Test
    fun apiErrorsShowTheirCodeAndRetryRepeatsTheLoad() {
        // No app 2 exists in the store, so the server answers with API error 100, which the screen
        // shows with its code and message.
        val activity = open(2, "owner_id=$USER")
        waitFor { activity.shown(R.id.post_preview_error) }
        assertEquals("Error 100: No such app: 2", activity.text(R.id.post_preview_error_text))
        // Adding app 2 to the live store lets the retry's repeated load succeed without reopening
        // the screen.
        screens.store.getJSONArray("apps").put(JSONObject().put("id", 2).put("name", "Maps"))
        activity.click(R.id.post_preview_retry)
        waitFor { activity.shown(R.id.post_preview_content) }
        assertEquals("Maps asks to post on your wall", activity.text(R.id.post_preview_app_info))
    }

    @Test
    fun aFailedPublishIsRetried() {
        val activity = open(1, "owner_id=-7&from_group=1&message=Hi")
        waitFor { activity.shown(R.id.post_preview_content) }
        // Removing the groups after the preview has loaded makes only the publish request fail;
        // retry then repeats the publish rather than the load, ending with the post on the wall.
        screens.store.remove("groups")
        activity.click(R.id.post_preview_publish)
        waitFor { activity.shown(R.id.post_preview_error) }
        assertEquals("Error 100: No such group: 7", activity.text(R.id.post_preview_error_text))
        screens.store.put("groups", JSONArray().put(JSONObject().put("id", 7).put("name", "Chess club")))
        activity.click(R.id.post_preview_retry)
        waitFor { activity.isFinishing }
        assertEquals("Hi", screens.store.getJSONArray("wall").getJSONObject(0).getString("text"))
    }

    @Test
    fun networkErrorsShowTheErrorStateUntilARetryGetsThrough() {
        // With the server down, the load fails at the network level instead of with an API error.
        screens.server.stop()
        val activity = open(1, "owner_id=$USER")
        waitFor { activity.shown(R.id.post_preview_error) }
        // In the error state both the content and the progress indicator are hidden.
        assertTrue(!activity.shown(R.id.post_preview_content) && !activity.shown(R.id.post_preview_progress))
        // restartServer reuses the old port and writes out the current store, so the retry reaches
        // the same address the app was configured with.
        screens.restartServer()
        activity.click(R.id.post_preview_retry)
        waitFor { activity.shown(R.id.post_preview_content) }
    }
}
