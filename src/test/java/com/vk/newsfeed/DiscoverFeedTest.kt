/*
 * Runs the discover feed under Robolectric against a local API server whose store holds the feed's
 * posts in its "discover" array. Each test seeds that store with start, opens the feed through the
 * launcher, and then works the views. It checks both what the list shows and what the server's
 * store records afterwards. All helpers share the lateinit screens field, so start must run before
 * openFeed and before the @After stop. entriesShown counts posts rather than rows, because one
 * post spans several rows. waitFor and pause advance the main looper so that asynchronous loads
 * and tap throttling can settle.
 */
package com.vk.newsfeed

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.vk.dto.narratives.Narrative
import com.vk.newsfeed.NewsfeedScreens.Companion.findAll
import com.vk.newsfeed.NewsfeedScreens.Companion.list
import com.vk.newsfeed.NewsfeedScreens.Companion.pause
import com.vk.newsfeed.NewsfeedScreens.Companion.post
import com.vk.newsfeed.NewsfeedScreens.Companion.texts
import com.vk.newsfeed.NewsfeedScreens.Companion.waitFor
import com.vk.articles.ArticleFragment
import com.vk.core.util.TimeUtils
import com.vk.dto.articles.Article
import com.vk.bridges.VideoBridge
import com.vk.dto.attachments.SnippetAttachment
import com.vk.dto.common.Good
import com.vk.dto.common.VideoFile
import com.vk.dto.newsfeed.entries.Post
import com.vtosters.lite.attachments.VideoAttachment
import com.vk.dto.newsfeed.entries.FaveEntry
import com.vk.music.podcasts.episode.PodcastEpisodeFragment
import com.vk.stories.NarrativeFragment
import com.vtosters.lite.FragmentHostActivity
import com.vtosters.lite.attachments.ArticleAttachment
import com.vtosters.lite.attachments.PodcastAttachment
import com.vtosters.lite.fragments.market.GoodFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import com.vk.libvideo.VideoFragment
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The discover feed, the first screen of the launcher, on entries the local API server holds. */
@RunWith(RobolectricTestRunner::class)
class DiscoverFeedTest {

    /**
     * A fresh folder for each test; NewsfeedScreens keeps the server's store file and uploaded
     * files in it.
     */
    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var screens: NewsfeedScreens

    private fun start(vararg posts: JSONObject) {
        // The posts become the store's "discover" array, the only data the feed screen reads in
        // these tests.
        screens = NewsfeedScreens(temp, JSONObject().put("discover", JSONArray(posts)))
    }

    /**
     * Builds posts with owner -1 and ids 1..count, each with the text "post <id>". For example,
     * posts(3) gives ids 1, 2 and 3 with the texts "post 1" to "post 3".
     */
    private fun posts(count: Int) = Array(count) { post(-1, it + 1, "post ${it + 1}") }

    @After
    fun stop() = screens.server.stop()

    /**
     * Clicks the launcher's discover button, then waits until the list's adapter holds at least
     * one item, so callers start from a loaded first page.
     */
    private fun openFeed() = screens.openFromLauncher(com.vtosters.lite.R.string.screen_discover).also { controller -> waitFor { controller.get().list().adapter!!.itemCount > 0 } }

    /**
     * The feed fragment is expected in the activity's content container; the cast throws if
     * anything else sits there.
     */
    private fun feed(activity: FragmentHostActivity) =
        activity.supportFragmentManager.findFragmentById(android.R.id.content) as DiscoverFeedFragment

    /**
     * One post is laid out as several display items (header, text, comment bar), so mapping each
     * item to its entry and applying distinct yields one element per post.
     */
    private fun entriesShown(activity: FragmentHostActivity) =
        feed(activity).getDisplayItemsAdapterForTest().dataSet.list.map { it.entry }.distinct()

    /**
     * Casts the fragment's simple adapter to PostDisplayItemsAdapter to reach its dataSet; the
     * cast throws if the feed uses another adapter.
     */
    private fun DiscoverFeedFragment.getDisplayItemsAdapterForTest() = getSimpleAdapter() as com.vk.newsfeed.adapters.PostDisplayItemsAdapter

    /**
     * Jumps to the last row, then nudges the list by 10 px so that a real scroll event happens at
     * the end. The paging checks below rely on that event to ask for the next page.
     */
    private fun scrollToEnd(activity: FragmentHostActivity) {
        val list = activity.list()
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        waitFor { true }
        list.scrollBy(0, 10)
    }

    /**
     * With 45 posts the feed loads in pages of 20: first 20, then 40 after one scroll to the end,
     * then 45, the last 5. Once the server reports no more, further scrolling must leave the count
     * at 45.
     */
    @Test
    fun entriesLoadPageByPageUntilTheServerHasNoMore() {
        start(*posts(45))
        val activity = openFeed().get()
        assertEquals(20, entriesShown(activity).size)
        // The bar's title reads on its dark fill.
        assertEquals(Color.WHITE, activity.findViewById<Toolbar>(com.vtosters.lite.R.id.toolbar_content).findAll<TextView>().single().currentTextColor)
        // Each post shows its header, its text and its comment bar.
        val texts = activity.list().texts()
        assertTrue(texts.contains("post 1"))
        // The first row is the header: "Owner -1" comes from post()'s owner name, and the date
        // 1_600_000_000 is formatted by TimeUtils.formatTime.
        assertTrue(texts[0].startsWith("Owner -1") && texts[0].endsWith(TimeUtils.formatTime(1_600_000_000)))
        scrollToEnd(activity)
        waitFor { entriesShown(activity).size == 40 }
        scrollToEnd(activity)
        waitFor { entriesShown(activity).size == 45 }
        // The server said there is no more: scrolling on asks for nothing.
        scrollToEnd(activity)
        // The real sleep lets any stray background request finish, so a load that should not
        // happen would still change the count checked below.
        Thread.sleep(200)
        waitFor { true }
        assertEquals(45, entriesShown(activity).size)
    }

    /**
     * Stopping the server before the screen opens makes the first load fail; the feed reports the
     * failure with a toast.
     */
    @Test
    fun aFailedLoadIsShown() {
        start(*posts(3))
        screens.server.stop()
        screens.openFromLauncher(com.vtosters.lite.R.string.screen_discover)
        waitFor { ShadowToast.getTextOfLatestToast() == "No connection to the server" }
    }

    @Test
    fun pullToRefreshLoadsTheFirstPageAnew() {
        start(*posts(3))
        val activity = openFeed().get()
        // Replaces the first post in the live store with post 99 rather than adding one, so
        // "fresh" can appear only through a reload from the first page, and the count stays at 3.
        screens.store.getJSONArray("discover").put(0, post(-1, 99, "fresh"))
        val swipe = activity.window.decorView.findAll<SwipeRefreshLayout>().first()
        // Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh on it
        // directly, the same call a pull gesture ends in.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { activity.list().texts().contains("fresh") }
        assertEquals(3, entriesShown(activity).size)
    }

    /**
     * Checks that recreating the activity brings back the 20 entries, keeps the first visible row
     * on the header the user left at, and shows that post's long text in full instead of
     * truncated.
     */
    @Test
    fun theEntryLeftAtComesBackOpenedInFullAndScrolledTo() {
        val long = "long ".repeat(100)
        // Builds 20 posts in one page: ids 1..9, then id 10 with 500 characters of text, then ids
        // 11..20 (posts(20).drop(10) keeps the posts with ids 11 to 20).
        start(*posts(9), post(-1, 10, long), *posts(20).drop(10).toTypedArray())
        val controller = openFeed()
        // The position of post 10's first display item, which is its header row.
        val header = feed(controller.get()).getDisplayItemsAdapterForTest().dataSet.list.indexOfFirst { (it.entry as Post).getPostId() == 10 }
        (controller.get().list().layoutManager as LinearLayoutManager).scrollToPositionWithOffset(header, 0)
        // Lets the scroll to post 10 lay out before the rows' texts are read.
        waitFor { true }
        // Before recreation the long text is shown cut short, ending in an ellipsis.
        assertTrue(controller.get().list().texts().any { it.endsWith("…") })
        // recreate destroys and rebuilds the activity as on a configuration change; the assertions
        // below compare against the header position found before it.
        controller.recreate()
        waitFor { entriesShown(controller.get()).size == 20 }
        val layout = controller.get().list().layoutManager as LinearLayoutManager
        assertEquals(header, layout.findFirstVisibleItemPosition())
        assertTrue(controller.get().list().texts().contains(long))
    }

    @Test
    fun aTapOpensTheEntryByItsKind() {
        // A post by owner -1 whose "repost" field holds post 7 of owner -5; its row begins with
        // "Repost of".
        val reposting = post(-1, 2, "look").put("repost", post(-5, 7, "original"))
        start(post(-1, 3, "for sale").put("target_type", "market"), post(-1, 1, "plain"), reposting)
        val activity = openFeed().get()
        // Scrolls the row into view and pauses so the tap is not taken as a repeated one. It then
        // clicks the parent of the first TextView whose text starts with the given text.
        // nextStartedActivity consumes the recorded intent, so each call sees only its own launch.
        fun tap(text: String, position: Int = 0): Intent {
            activity.list().scrollToPosition(position)
            pause()
            activity.list().findAll<TextView>().first { it.text.toString().startsWith(text) }.let { (it.parent as View).performClick() }
            return shadowOf(activity).nextStartedActivity
        }
        val opened = tap("plain")
        // Screens started through FragmentHostActivity name their fragment class in the
        // "navigator_fragment" extra.
        assertEquals(PostViewFragment::class.java.name, opened.getStringExtra("navigator_fragment"))
        // The post screen shows the post, loaded by its id.
        val postScreen = Robolectric.buildActivity(FragmentHostActivity::class.java, opened).setup().visible().get()
        // The post screen fetches the post by the id the intent carries, so its list shows the
        // text only once that load completes.
        waitFor { postScreen.list().texts().contains("plain") }
        // The repost row is last in the list; opening it shows the reposted post's text
        // "original".
        val repost = Robolectric.buildActivity(FragmentHostActivity::class.java, tap("Repost of", activity.list().adapter!!.itemCount - 1)).setup().visible().get()
        waitFor { repost.list().texts().contains("original") }
        // The post marked with target_type "market" opens the goods screen instead of the post
        // screen.
        assertEquals(GoodFragment::class.java.name, tap("for sale").getStringExtra("navigator_fragment"))

        val fragment = feed(activity)
        // Calls openEntry directly with a FaveEntry wrapping the item, after a pause. It returns
        // the started intent, or null when nothing was started.
        fun open(item: shared.models.fave.items.Favable): Intent? {
            pause()
            fragment.openEntry(FaveEntry(item))
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals(GoodFragment::class.java.name, open(Good())!!.getStringExtra("navigator_fragment"))
        assertEquals(ArticleFragment::class.java.name, open(ArticleAttachment(Article(1, 2, "a", "u")))!!.getStringExtra("navigator_fragment"))
        assertEquals(PodcastEpisodeFragment::class.java.name,
            open(PodcastAttachment(PodcastAttachment.Episode(1, 2, "k", "e")))!!.getStringExtra("navigator_fragment"))
        assertEquals(NarrativeFragment::class.java.name, open(Narrative(1, 2, "n", true))!!.getStringExtra("navigator_fragment"))
        // A link snippet leaves the app: it is opened as ACTION_VIEW with the link's address as
        // the intent data.
        val link = open(SnippetAttachment(SnippetAttachment.Link("http://example.org/a", null), "a", null))!!
        assertEquals(Intent.ACTION_VIEW to "http://example.org/a", link.action to link.dataString)
        val video = VideoFile()
        video.ownerId = 5
        video.videoId = 6
        val played = open(VideoAttachment(video))!!
        assertEquals(VideoFragment::class.java.name, played.getStringExtra("navigator_fragment"))
        // The video's id, 6, travels in the "navigator_args" bundle under VideoFragment.VIDEO_ID.
        assertEquals(6, played.getBundleExtra("navigator_args")!!.getInt(VideoFragment.VIDEO_ID))
        // An unavailable narrative, a blocked entry and a repeated tap open nothing.
        assertNull(open(Narrative(1, 3, "gone", false)))
        pause()
        // A post whose JSON sets is_blocked opens nothing.
        fragment.openEntry(Post.fromJson(post(-1, 4, "blocked").put("is_blocked", true)))
        assertNull(shadowOf(activity).nextStartedActivity)
        // No pause separates this call from the one above, so it counts as a repeated tap and is
        // dropped, although a Good opened the goods screen earlier.
        fragment.openEntry(FaveEntry(Good()))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * Pauses, opens the options menu of the first entry on screen, and clicks the popup row with
     * the given text. It returns all of the popup's rows, so callers can inspect the menu as it
     * was when it opened.
     */
    private fun options(activity: FragmentHostActivity, text: String): List<TextView> {
        pause()
        activity.list().findAll<TextView>().filter { it.id == com.vtosters.lite.R.id.entry_options }[0].performClick()
        return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findAll<TextView>().also { rows ->
            rows.first { it.text == text }.performClick()
        }
    }

    @Test
    fun theOptionsMenuFavesIgnoresAndCopies() {
        // The third post belongs to USER, the signed-in account, so the feed treats it as the
        // user's own.
        start(post(-1, 1, "first"), post(-1, 2, "second"), post(NewsfeedScreens.USER, 3, "mine"))
        val activity = openFeed().get()
        options(activity, "Add to bookmarks")
        // The server records a bookmarked post as "<owner>_<id>", here "-1_1".
        waitFor { screens.store.optJSONArray("fave_posts")?.toString() == """["-1_1"]""" && ShadowToast.getTextOfLatestToast() == "Added to bookmarks" }
        // Opening the menu again for the bookmarked post now offers "Remove from bookmarks"; the
        // click on "Copy text" puts the post's text on the clipboard.
        assertTrue(options(activity, "Copy text").any { it.text == "Remove from bookmarks" })
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("first", clipboard.primaryClip!!.getItemAt(0).text)
        options(activity, "Hide from the feed")
        // Hiding records "-1_1" in the store's newsfeed_ignored array and removes the post from
        // the list, leaving 2 of the 3.
        waitFor { screens.store.optJSONArray("newsfeed_ignored")?.toString() == """["-1_1"]""" }
        assertFalse(activity.list().texts().contains("first"))
        assertEquals(2, entriesShown(activity).size)
    }

    @Test
    fun backClosesTheOpenCommentBarFirst() {
        start(post(-1, 1, "first"))
        val activity = openFeed().get()
        // The first EditText on screen is the comment field of the first post's comment bar.
        val field = activity.list().findAll<EditText>().first()
        field.requestFocus()
        field.setText("nice")
        (field.parent as View).findAll<android.widget.Button>().first().performClick()
        // The server appends each sent comment to its "comments" array; one entry means the send
        // went through once.
        waitFor { screens.store.optJSONArray("comments")?.length() == 1 }
        assertEquals("nice", screens.store.getJSONArray("comments").getJSONObject(0).getString("text"))
        field.requestFocus()
        // The first back only clears the focused comment field and leaves the activity running;
        // the second back finishes it.
        activity.onBackPressed()
        assertFalse(field.hasFocus())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
