package com.vk.newsfeed

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.vk.api.base.Document
import com.vk.attachpicker.AttachActivity
import com.vk.core.util.TimeUtils
import com.vk.dto.common.Good
import com.vk.dto.common.VideoFile
import com.vk.dto.music.MusicTrack
import com.vk.market.find
import com.vk.market.withText
import com.vk.newsfeed.NewsfeedScreens.Companion.USER
import com.vk.newsfeed.NewsfeedScreens.Companion.findAll
import com.vk.newsfeed.NewsfeedScreens.Companion.post
import com.vk.newsfeed.NewsfeedScreens.Companion.waitFor
import com.vk.newsfeed.posting.PostingFragment
import com.vtosters.lite.FragmentHostActivity
import com.vtosters.lite.R
import com.vtosters.lite.attachments.EventAttachment
import com.vtosters.lite.attachments.GeoAttachment
import com.vtosters.lite.attachments.LinkAttachment
import com.vtosters.lite.attachments.PhotoAttachment
import com.vtosters.lite.attachments.PollAttachment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

/** The new-post screen, opened from the feed's menu, publishing to the local API server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class PostingTest {

    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Set by start before each test and read by stop after it.
     */
    private lateinit var screens: NewsfeedScreens
    /**
     * Read on each access; used for resource strings and the shadowed content resolver.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // Each background belongs to owner 1 and carries an access hash that the server checks on
        // poster uploads; the poster test changes that hash in the store.
        fun background(id: Int, hash: String) = JSONObject().put("id", id).put("owner_id", 1).put("access_hash", hash).put("color", "#5181B8")
        // Lamp (owner -1, id 100) is already faved; Mug (USER, id 1) is the good the picker test
        // adds to fave_goods later.
        fun good(owner: Int, id: Int, title: String) = JSONObject().put("owner_id", owner).put("id", id).put("title", title)
        screens = NewsfeedScreens(temp, JSONObject().put("discover", JSONArray().put(post(-1, 1, "Hello")))
            .put("groups", JSONArray().put(JSONObject().put("id", 1).put("name", "Club")))
            .put("poster_backgrounds", JSONArray().put(background(1, "a1")).put(background(2, "b2")))
            .put("copyright_refused", JSONArray().put("refused.example"))
            .put("market_goods", JSONArray().put(good(-1, 100, "Lamp")).put(good(USER, 1, "Mug")))
            .put("fave_goods", JSONArray().put(good(-1, 100, "Lamp"))))
    }

    @After
    fun stop() = screens.server.stop()

    /** The new-post screen as the feed's menu opens it, its backgrounds loaded. */
    private fun openPosting(): FragmentHostActivity {
        val feed = screens.openFromLauncher(R.string.screen_discover).get()
        // Runs the feed toolbar's new-post menu action directly; the started intent is then used
        // to build the posting activity.
        feed.findViewById<Toolbar>(R.id.toolbar_content).menu.performIdentifierAction(R.id.posting_new_post, 0)
        val activity = Robolectric.buildActivity(FragmentHostActivity::class.java, shadowOf(feed).nextStartedActivity).setup().visible().get()
        // The pager holds the plain page plus one page per background, so 3 pages means both
        // backgrounds from the store have loaded.
        waitFor { activity.findViewById<ViewPager>(R.id.poster_pager).adapter!!.count == 3 }
        return activity
    }

    private fun Activity.view(id: Int): View = findViewById(id)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Taps publish, waits until the screen finishes, checks the success toast, then returns the
     * last element of the store's "wall" array, the post just published.
     */
    private fun Activity.publish(): JSONObject {
        view(R.id.posting_publish).performClick()
        waitFor { isFinishing }
        assertEquals(app.getString(R.string.posting_published), ShadowToast.getTextOfLatestToast())
        return store("wall").let { it.getJSONObject(it.length() - 1) }
    }

    /**
     * Locks the store while reading; getJSONArray throws if the server has not created the array
     * yet.
     */
    private fun store(name: String): JSONArray = synchronized(screens.store) { screens.store.getJSONArray(name) }

    /**
     * The attachment list shows one TextView per attachment, so its TextViews stand for the
     * attached items in order.
     */
    private fun Activity.attachmentRows() = findViewById<LinearLayout>(R.id.posting_attachments).findAll<TextView>()

    private fun Activity.pickFiles(vararg files: File) = pick(*files.map(Uri::fromFile).toTypedArray())

    /** Answers the screen's last request for files with [uris]. */
    private fun Activity.pick(vararg uris: Uri) {
        // At least one URI is required: the first becomes the clip and the rest are added as
        // further items. The result answers the activity's latest request for a result, which the
        // preceding attach tap made.
        val clip = ClipData.newRawUri(null, uris[0])
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        val data = Intent().apply { clipData = clip }
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    /**
     * Casts the most recent dialog to the appcompat AlertDialog; this throws if another kind of
     * dialog was shown last.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun aPosterIsTypedOverItsBackgroundUploadedAndPublished() {
        // On a background page the action reads "poster off"; tapping it jumps back to page 0,
        // where the action is hidden.
        val activity = openPosting()
        val pager = activity.findViewById<ViewPager>(R.id.poster_pager)
        val action = activity.findViewById<TextView>(R.id.poster_action)
        pager.currentItem = 2
        assertTrue(action.isShown)
        assertEquals(app.getString(R.string.posting_poster_off), action.text.toString())
        action.performClick()
        waitFor { pager.currentItem == 0 }
        assertFalse(action.isShown)
        // Back on the plain page, the action turns it off there: the next swipe is reported.
        pager.currentItem = 2
        pager.currentItem = 0
        action.performClick()
        pager.currentItem = 1
        activity.findViewById<EditText>(R.id.poster_edit_text).setText("Good morning")

        // The background's key changed on the server since: the upload is refused, and the screen stays.
        synchronized(screens.store) { store("poster_backgrounds").getJSONObject(0).put("access_hash", "new") }
        // The refused upload re-enables the publish button and shows the server's message as a
        // toast; the activity stays open and nothing reaches the wall.
        activity.view(R.id.posting_publish).performClick()
        waitFor { activity.view(R.id.posting_publish).isEnabled }
        assertEquals("Access denied: wrong background key", ShadowToast.getTextOfLatestToast())
        assertNull(screens.store.optJSONArray("wall"))

        // Restoring the original hash lets the same screen publish on the next tap.
        synchronized(screens.store) { store("poster_backgrounds").getJSONObject(0).put("access_hash", "a1") }
        val post = activity.publish()
        assertEquals("Good morning", post.getString("text"))
        assertEquals(1, post.getJSONObject("poster").getInt("bkg_id"))
        val upload = store("uploads").getJSONObject(0)
        assertEquals("Good morning", upload.getString("text"))
        // The upload names its background as "<owner>_<id>": background 1 of owner 1 gives "1_1".
        assertEquals("1_1", upload.getString("bkg_id"))
        val photo = store("photos").getJSONObject(0)
        // The poster image is saved as a photo of USER with id 1, so its attachment id reads
        // "photo<USER>_1_<key>", for example "photo10_1_" followed by the stored access key.
        assertEquals("photo${USER}_1_${photo.getString("access_key")}", post.getJSONArray("attachment_ids").getString(0))
        assertTrue(File(screens.server.filesDir, photo.getString("file")).length() > 0)
    }

    /**
     * Ten attachments is the limit. Nine photos plus three videos yield p1 to p9 and v1 and a
     * limit toast; a document offered after that is refused with the toast again.
     */
    @Test
    fun filesOfTheDeviceAreAttachedWithinTheLimitWithoutRepeatsAndUploaded() {
        val activity = openPosting()
        val photos = (1..9).map { temp.newFile("p$it.png").apply { writeText("photo $it") } }
        val videos = (1..3).map { temp.newFile("v$it.mp4").apply { writeText("video $it") } }
        val document = temp.newFile("cv.pdf").apply { writeText("cv") }
        val limit = app.getString(R.string.posting_attachments_limit, 10)

        activity.view(R.id.posting_attach_gallery).performClick()
        activity.pickFiles(*(photos + videos).toTypedArray())
        assertEquals((1..9).map { "p$it.png" } + "v1.mp4", activity.attachmentRows().map { it.text.toString() })
        waitFor { ShadowToast.getTextOfLatestToast() == limit }
        // Clears the recorded toast, so the wait below can only pass on a new limit toast.
        ShadowToast.reset()
        activity.view(R.id.posting_attach_document).performClick()
        activity.pickFiles(document)
        assertEquals(10, activity.attachmentRows().size)
        waitFor { ShadowToast.getTextOfLatestToast() == limit }

        // Two taken off; a photo attached already is not attached again.
        activity.attachmentRows().last().performClick()
        // Taking off v1 and p9 leaves eight; of the two photos picked next, p1 is already
        // attached, so only p9 comes back, making nine.
        activity.attachmentRows().first { it.text.contains("p9.png") }.performClick()
        activity.view(R.id.posting_attach_gallery).performClick()
        activity.pickFiles(photos[0], photos[8])
        // The picker's content address is named by the provider's name for it.
        val picked = Uri.parse("content://com.example.files/file/501")
        // The fake cursor answers every column with "cv.pdf", which the screen takes as the
        // content item's display name; close is a no-op so the fake can be closed without error.
        shadowOf(app.contentResolver).setCursor(picked, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getString(columnIndex: Int) = "cv.pdf"
            override fun close() = Unit
        })
        // Serves the document's bytes for the content address, so the upload can read the file.
        shadowOf(app.contentResolver).registerInputStream(picked, document.inputStream())
        activity.view(R.id.posting_attach_document).performClick()
        activity.pick(picked)
        assertEquals(10, activity.attachmentRows().size)
        assertEquals("cv.pdf", activity.attachmentRows().last().text.toString())

        // Nine photos and one document are uploaded, each with its own id; the document, attached
        // last, is "doc<USER>_1" at index 9.
        val ids = activity.publish().getJSONArray("attachment_ids")
        assertEquals(10, ids.length())
        assertEquals(9, store("photos").length())
        assertEquals(1, store("docs").length())
        assertEquals("doc${USER}_1", ids.getString(9))
        assertTrue((0 until 9).all { ids.getString(it).startsWith("photo${USER}_") })
    }

    /**
     * Calls the presenter's helper directly and checks how duplicates are kept out. The link typed
     * in the text wins over the attached one, and only the first event is kept. A photo, a video,
     * a document or a track already attached is not added again, even when it arrives in a list.
     * That gives nine rows, short of the limit, so no toast appears.
     */
    @Test
    fun eachKindIsAttachedByItsRules() {
        val activity = openPosting()
        val presenter = (activity.supportFragmentManager.findFragmentById(android.R.id.content) as PostingFragment).presenter
        val helper = presenter.helper
        activity.findViewById<EditText>(R.id.poster_edit_text).setText("look at https://example.com/a today")
        helper.attach(LinkAttachment("https://example.com/b"))
        helper.attach(EventAttachment(5, "Fair"))
        helper.attach(EventAttachment(6, "Show"))
        helper.attachPhoto(PhotoAttachment(1, 2, null))
        helper.attachPhoto(PhotoAttachment(1, 2, null))
        fun video(id: Int) = VideoFile().apply { ownerId = 1; videoId = id; title = "Clip $id" }
        helper.attachVideo(video(3))
        helper.attachVideos(listOf(video(3), video(4)))
        helper.attachDocument(Document(1, 5, "cv.pdf"))
        helper.attachDocuments(listOf(Document(1, 5, "cv.pdf")))
        val track = MusicTrack().apply { ownerId = 1; id = 6; title = "Song" }
        helper.attachMusicTracks(listOf(track))
        helper.attachMusicTracks(listOf(MusicTrack().apply { ownerId = 1; id = 6 }))
        helper.attachPoll(PollAttachment(1, 7, "Tea?"))
        helper.attachParcelable(Good().apply { owner_id = -1; id = 100; title = "Lamp" })
        assertEquals(listOf("LinkAttachment(url=https://example.com/a)", "EventAttachment(id=5, title=Fair)",
            "PhotoAttachment(ownerId=1, id=2, accessKey=null)", "Clip 3", "Clip 4", "cv.pdf", "Song", "PollAttachment(ownerId=1, id=7, question=Tea?)", "Lamp"),
            activity.attachmentRows().map { it.text.toString() })
        waitFor { true }
        assertNull(ShadowToast.getTextOfLatestToast())

        // The tenth fills the post; a place goes beyond the limit, nothing else does.
        helper.attachPoll(PollAttachment(1, 8, "Coffee?"))
        // The poll with id 8 was the tenth attachment; the place is still accepted as the
        // eleventh, while the poll with id 9 that follows is refused with the limit toast.
        helper.attach(GeoAttachment(55.7, 37.6))
        helper.attachPoll(PollAttachment(1, 9, "Juice?"))
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.posting_attachments_limit, 10) }
        // 9 + 1 poll + 1 place = 11 attachments; the refused poll is not among them.
        assertEquals(11, presenter.attachments.size)
        assertTrue(presenter.attachments.last() is GeoAttachment)
    }

    @Test
    fun optionsShowChangeLockAndReset() {
        val activity = openPosting()
        fun option(id: Int) = activity.findViewById<CheckedTextView>(id)
        val comments = option(R.id.posting_option_comments)
        val summary = activity.view(R.id.settings_container)
        // The options button opens the group of checkable options; any checked option shows the
        // summary and activates the button, and reset clears all three.
        activity.view(R.id.posting_options_button).performClick()
        assertTrue(activity.view(R.id.posting_options_group).isShown)
        comments.performClick()
        option(R.id.posting_option_repeat).performClick()
        assertTrue(comments.isChecked && option(R.id.posting_option_repeat).isChecked)
        assertTrue(summary.isShown && activity.view(R.id.posting_options_button).isActivated)
        activity.view(R.id.posting_options_reset).performClick()
        assertFalse(comments.isChecked || option(R.id.posting_option_repeat).isChecked)
        assertFalse(summary.isShown || activity.view(R.id.posting_options_button).isActivated)
        // Tapping the card row switches it on, and its text changes to the "card on" string.
        activity.view(R.id.card).performClick()
        assertEquals(app.getString(R.string.posting_card_on), activity.text(R.id.card))
        option(R.id.posting_option_signed).performClick()
        comments.performClick()
        val post = activity.publish()
        // The server stores the flags as strings, so a checked option arrives as "1".
        assertEquals("1", post.getString("close_comments"))
        assertEquals("1", post.getString("signed"))

        // On a community's wall the date, time and repeat options stay off.
        val group = screens.openFromLauncher(R.string.posting_group_screen).get()
        // The posting screen for group 1 opened from the launcher: tapping date, time and repeat
        // leaves them unchecked, while comments still toggles. The post lands on the community
        // wall, owner_id -1.
        val lockable = listOf(R.id.posting_option_date, R.id.posting_option_time, R.id.posting_option_repeat).map { group.findViewById<CheckedTextView>(it) }
        lockable.forEach { it.performClick() }
        assertFalse(lockable.any { it.isChecked })
        group.findViewById<CheckedTextView>(R.id.posting_option_comments).performClick()
        assertTrue(group.findViewById<CheckedTextView>(R.id.posting_option_comments).isChecked)
        assertEquals(-1, group.publish().getInt("owner_id"))
    }

    @Test
    fun postponeAndTopicRowsWithTheirPickersAndMenus() {
        val activity = openPosting()
        val popupRows = { shadowOf(app).latestPopupWindow.contentView.findAll<TextView>() }
        // Opens the postpone dialog; its date and time rows are found by view tags.
        activity.view(R.id.postpone).performClick()
        val postpone = latestAlert()
        val date = postpone.window!!.decorView.findViewWithTag<TextView>("posting_postpone_settings_date_text")
        date.performClick()
        waitFor { ShadowDialog.getLatestDialog() is DatePickerDialog }
        // A date one day back; confirming it is rejected with the "date in the past" toast.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(yesterday[Calendar.YEAR], yesterday[Calendar.MONTH], yesterday[Calendar.DAY_OF_MONTH])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.toast_postpone_date_past) }
        postpone.window!!.decorView.findViewWithTag<TextView>("posting_postpone_settings_time_text").performClick()
        waitFor { ShadowDialog.getLatestDialog() is TimePickerDialog }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(10, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The time row shows the chosen 10:30 in 24-hour form.
        assertEquals("10:30", postpone.window!!.decorView.findViewWithTag<TextView>("posting_postpone_settings_time_text").text.toString())
        postpone.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { true }
        // The test expects tomorrow at 10:30:00 after the past date was rejected. Dividing the
        // milliseconds by 1000 gives the Unix seconds that TimeUtils.formatDate takes, and the row
        // text adds the date_at string and the time, with the first letter capitalised.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0) }
        val shown = "${TimeUtils.formatDate((tomorrow.timeInMillis / 1000).toInt())} ${app.getString(R.string.date_at)} 10:30"
        assertEquals(shown.replaceFirstChar { it.uppercaseChar() }, activity.text(R.id.postpone))

        // The row's menu takes the time off; the dialog sets it again.
        activity.view(R.id.postpone).performClick()
        // The row's popup offers "remove", which clears the time and resets the row to the plain
        // postpone text.
        popupRows().first { it.text == app.getString(R.string.posting_postpone_remove) }.performClick()
        assertEquals(app.getString(R.string.posting_postpone), activity.text(R.id.postpone))
        activity.view(R.id.postpone).performClick()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.text(R.id.postpone) != app.getString(R.string.posting_postpone) }

        // A topic is picked from the list, taken off with the row's menu, picked again.
        assertTrue(activity.view(R.id.posting_topic_hint).isShown)
        activity.view(R.id.topic).performClick()
        // Picks the list item at position 2, which the row then shows as "Science" with the hint
        // hidden; deleting the topic from the row's popup brings back the "no topic" text and the
        // hint.
        latestAlert().listView.performItemClick(null, 2, 2)
        assertEquals("Science", activity.text(R.id.topic))
        assertFalse(activity.view(R.id.posting_topic_hint).isShown)
        activity.view(R.id.topic).performClick()
        popupRows().first { it.text == app.getString(R.string.posting_topic_delete) }.performClick()
        assertEquals(app.getString(R.string.posting_topic_none), activity.text(R.id.topic))
        assertTrue(activity.view(R.id.posting_topic_hint).isShown)
        activity.view(R.id.topic).performClick()
        // Picks the item at position 1, which publishes as topic_id "2".
        latestAlert().listView.performItemClick(null, 1, 1)

        val post = activity.publish()
        assertEquals("2", post.getString("topic_id"))
        // The postponed date is stored in seconds and must lie more than 23 h ahead of now, which
        // the time set for tomorrow satisfies.
        assertTrue(post.getString("publish_date").toLong() > System.currentTimeMillis() / 1000 + 23 * 3600)
    }

    /**
     * NATIVE graphics mode draws real pixels, so the bitmap taken below shows what the row paints.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theSourceLinkIsCheckedWithTheServer() {
        val activity = openPosting()
        val row = activity.findViewById<TextView>(R.id.copyright_switch)
        val shot = Bitmap.createBitmap(row.width, row.height, Bitmap.Config.ARGB_8888).also { row.draw(Canvas(it)) }
        // The centre pixel of the drawn row differs from the row's text colour.
        assertNotEquals(row.currentTextColor, shot.getPixel(row.width / 2, row.height / 2))
        activity.view(R.id.copyright_switch).performClick()
        val dialog = latestAlert()
        waitFor { true }
        val input = dialog.window!!.decorView.findAll<EditText>().first()
        val add = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // With the field still empty, the add button starts disabled.
        assertFalse(add.isEnabled)
        for ((link, error) in listOf("not a link" to R.string.posting_copyright_invalid, "https://refused.example/a" to R.string.posting_copyright_refused)) {
            input.setText(link)
            add.performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == app.getString(error) }
            assertTrue(dialog.isShowing)
        }
        input.setText("https://news.example/a")
        add.performClick()
        waitFor { !dialog.isShowing }
        assertEquals("https://news.example/a", activity.text(R.id.copyright))
        assertFalse(activity.view(R.id.copyright_switch).isShown)
        assertEquals("https://news.example/a", activity.publish().getString("copyright"))
    }

    /**
     * The goods picker lists the faved goods, so initially only Lamp. Mug is faved in the store
     * while the picker is open, and it appears only after the market screen returns. That return
     * reloads the list even on a cancelled result. Tapping Mug finishes the picker, and its result
     * is handed to the posting screen.
     */
    @Test
    fun aSavedGoodIsPickedAndTheListReloadsAfterTheMarket() {
        val activity = openPosting()
        activity.view(R.id.posting_attach_good).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The picker is built from the intent the posting screen asked a result for, so its result
        // can be passed back through that same request below.
        val picker = Robolectric.buildActivity(AttachActivity::class.java, request.intent).setup().visible().get()
        waitFor { picker.window.decorView.find("Lamp") != null }
        assertEquals(app.getString(R.string.market_attach_goods), picker.title)

        synchronized(screens.store) { store("fave_goods").put(JSONObject().put("owner_id", USER).put("id", 1)) }
        picker.window.decorView.withText(app.getString(R.string.market_picker_header)).performClick()
        val market = shadowOf(picker).nextStartedActivityForResult
        // The market screen is started for a result with request code 1000.
        assertEquals(1000, market.requestCode)
        shadowOf(picker).receiveResult(market.intent, Activity.RESULT_CANCELED, null)
        waitFor { picker.window.decorView.find("Mug") != null }
        (picker.window.decorView.withText("Mug").parent.parent as View).performClick()
        // Tapping a good finishes the picker at once; its result code and intent carry the chosen
        // good.
        assertTrue(picker.isFinishing)

        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals(listOf("Mug"), activity.attachmentRows().map { it.text.toString() })
        // The attached good is published as "market<USER>_1", the owner and id of Mug.
        assertEquals("market${USER}_1", activity.publish().getJSONArray("attachment_ids").getString(0))
    }
}
