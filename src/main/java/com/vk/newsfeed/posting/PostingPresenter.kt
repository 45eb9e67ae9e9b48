/*
 * Holds all the state of a new wall post and turns it into one publish request. The fragment
 * passes in text and background changes from the poster view, and settings changes through the
 * settings presenter. Attachments come through PostingAttachmentsHelper, which uses the contract
 * methods here and reports what it made through onAttachmentsReady. Each change to the attachments
 * redraws the rows and the poster state. publish either uploads a picture of the poster, or
 * uploads the device's files one after another and lists every attachment by its API id, and then
 * sends the request.
 */
package com.vk.newsfeed.posting

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.text.Editable
import android.util.Patterns
import android.util.SparseArray
import android.view.View
import api.requests.wall.posting.PosterBackgroundsRequest
import api.requests.wall.posting.PosterUpload
import api.requests.wall.posting.PosterUploadRequest
import com.vk.api.base.Document
import com.vk.api.wall.NewPostRequest
import com.vk.core.util.AppContextHolder
import com.vk.core.util.Screen
import com.vk.core.util.ToastUtils
import com.vk.dto.attachments.SnippetAttachment
import com.vk.dto.common.Attachment
import com.vk.dto.common.VideoFile
import com.vk.dto.music.MusicTrack
import com.vk.dto.newsfeed.Owner
import com.vk.dto.newsfeed.PostTopic
import com.vk.dto.newsfeed.entries.Post
import com.vk.dto.newsfeed.entries.Poster
import com.vk.log.L
import com.vk.newsfeed.posting.dto.PosterBackground
import com.vk.newsfeed.posting.dto.PostingPosterParams
import com.vk.newsfeed.posting.dto.PostingRequestParams
import com.vk.newsfeed.posting.helpers.PostingAttachmentsHelper
import com.vtosters.lite.R
import com.vtosters.lite.attachments.AudioAttachment
import com.vtosters.lite.attachments.DocumentAttachment
import com.vtosters.lite.attachments.EventAttachment
import com.vtosters.lite.attachments.GeoAttachment
import com.vtosters.lite.attachments.LinkAttachment
import com.vtosters.lite.attachments.MarketAttachment
import com.vtosters.lite.attachments.PendingDocumentAttachment
import com.vtosters.lite.attachments.PendingPhotoAttachment
import com.vtosters.lite.attachments.PendingVideoAttachment
import com.vtosters.lite.attachments.PhotoAttachment
import com.vtosters.lite.attachments.PollAttachment
import com.vtosters.lite.attachments.VideoAttachment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import java.util.Date

/**
 * The new post to the wall of [ownerId]: its text, shown as a poster over the background picked while nothing is
 * attached; its attachments, which [helper] takes within [maxAttachmentsCount]; its settings (the model of
 * [settings]); and its publishing: the device's files and the poster's picture are uploaded, then the post is sent.
 */
class PostingPresenter(private val screen: PostingFragment, val ownerId: Int) : PostingContracts, PostingContracts.Presenter,
    PostingContractsSettingsModel, PostingAttachmentsHelper.AttachmentCallback {

    /**
     * Kept in the order attached, which is the order in which ids are sent. A GeoAttachment is
     * kept here too, but publish sends it as coordinates rather than as an id.
     */
    val attachments = ArrayList<Attachment>()
    /**
     * The helper gets this presenter as both constructor arguments and as its contracts, so all of
     * its calls lead back here.
     */
    val helper = PostingAttachmentsHelper(this, this).also { it.setContracts(this) }
    /**
     * The fragment sets posterView, and setSettings sets the two settings fields. Reading them
     * before that throws.
     */
    lateinit var posterView: PostingContracts.View
    lateinit var settings: PostingContractsSettingsPresenter
    private lateinit var settingsView: PostingContractsSettingsView
    private val disposables = CompositeDisposable()
    private var text = ""
    private var backgrounds: List<PosterBackground> = emptyList()
    private var background: PosterBackground? = null
    /**
     * -1 means no topic: the hint shows, and publish leaves topic_id out.
     */
    private var topicId = -1
    private var optionEnabled = false
    private var secondOptionEnabled = false
    /**
     * Null publishes at once. A date is sent as publish_date, in whole seconds.
     */
    private var postponeDate: Date? = null

    /** The post's source, a link. */
    var copyright: String? = null

    /** The post is a poster: it has a background and no attachments. */
    private val isPoster get() = background != null && attachments.isEmpty()

    /** Joins the settings; on a community's wall the date, time and repeat options stay off. */
    fun setSettings(presenter: PostingContractsSettingsPresenter, view: PostingContractsSettingsView) {
        settings = presenter
        settingsView = view
        // The hint shows first because topicId starts at -1.
        presenter.showTopicHint()
        if (ownerId < 0) {
            presenter.lockDateOption()
            presenter.lockTimeOption()
            presenter.lockRepeatOption()
        }
    }

    // The poster

    override fun onStart() {
        // The sizes given through Screen.dp scale with screen density. The constants reach the
        // view before the poster is first shown.
        posterView.setConstants(Poster.Constants(Screen.dp(16), Screen.dp(28), 6, 160))
        showPoster()
        // The request is kept in disposables, so onStop drops it before a late answer can touch
        // the view.
        disposables.add(PosterBackgroundsRequest().toUiObservable().subscribe({
            backgrounds = it
            // The leading null stands for no background, so the real backgrounds start at index 1.
            posterView.setBackgrounds(listOf<PosterBackground?>(null) + it)
            // Selects index 0, the empty slot, so a new post starts as plain text.
            posterView.setPosterBackgroundId(-1, 0, true)
        }, { L.error(it) }))
    }

    /**
     * clear disposes the running work but leaves the container usable, so a later onStart or
     * publish can add to it again.
     */
    override fun onStop() = disposables.clear()

    /** The text is typed: a link ended by a space is attached. */
    override fun afterTextChanged(s: Editable) {
        // The whole text is stored on each change and is sent as the message.
        text = s.toString()
        val link = Patterns.WEB_URL.matcher(text)
        while (link.find()) {
            // A match counts only when whitespace follows it, so a link still being typed is not
            // attached. For example, in "see vk.com " the link is attached once the space is
            // typed. hasLinkAttachment allows only one link.
            if (link.end() < text.length && text[link.end()].isWhitespace() && !hasLinkAttachment()) {
                helper.attach(LinkAttachment(link.group()))
            }
        }
    }

    override fun onBackgroundSelected(backgroundId: Int) {
        // An id not found in the list clears the background, which turns the poster off.
        background = backgrounds.firstOrNull { it.id == backgroundId }
        showPoster()
    }

    /** The action: plain text again. */
    override fun onActionClick() {
        background = null
        // Moves the pager back to the empty slot, with sync false.
        posterView.setPosterBackgroundId(-1, 0, false)
        showPoster()
    }

    private fun showPoster() {
        // The poster area hides as soon as anything is attached, matching the rule in isPoster.
        posterView.setContainerVisible(attachments.isEmpty(), true, null)
        posterView.setActionText(if (isPoster) AppContextHolder.context.getString(R.string.posting_poster_off) else "")
        posterView.setTextColor(if (isPoster) Color.WHITE else Color.BLACK)
        // 0xB3FFFFFF is white with alpha 0xB3 (179 of 255), about 70% opaque.
        posterView.setHintTextColor(if (isPoster) 0xB3FFFFFF.toInt() else Color.GRAY)
    }

    // The attachments

    fun maxAttachmentsCount() = MAX_ATTACHMENTS

    /** The attachments that count against the limit (a place does not). */
    fun attachmentsCount() = attachments.count { it !is GeoAttachment }

    /**
     * A place does not count, so ten other attachments plus a place are allowed. With ten others,
     * this returns false.
     */
    fun canAttachMore() = attachmentsCount() < MAX_ATTACHMENTS

    fun showAttachmentsLimitReached() =
        ToastUtils.showToast(AppContextHolder.context.getString(R.string.posting_attachments_limit, MAX_ATTACHMENTS))

    /**
     * A single attachment goes through the list path, so the rows and poster redraw the same way.
     */
    override fun onAttachmentReady(attachment: Attachment) = onAttachmentsReady(listOf(attachment))

    override fun onAttachmentsReady(attachments: List<Attachment>) {
        // The attachments are added as given, in order. Neither the limit nor duplicates are
        // checked in this method.
        this.attachments.addAll(attachments)
        onAttachmentsChanged()
    }

    fun remove(attachment: Attachment) {
        // Removes the first attachment that is equal to this one, as its equals decides.
        attachments.remove(attachment)
        onAttachmentsChanged()
    }

    private fun onAttachmentsChanged() {
        screen.showAttachments(attachments)
        showPoster()
    }

    override fun hasEventAttachment() = attachments.any { it is EventAttachment }
    override fun hasSnippetAttachment() = attachments.any { it is SnippetAttachment }
    override fun hasLinkAttachment() = attachments.any { it is LinkAttachment }
    /**
     * These checks rely on equals: a freshly made DocumentAttachment or PendingPhotoAttachment is
     * compared with the items in the list.
     */
    override fun isDocumentAttached(document: Document) = DocumentAttachment(document) in attachments
    override fun isPhotoAttached(photo: PhotoAttachment) = photo in attachments
    override fun isPhotoFileAttached(path: String) = PendingPhotoAttachment(path) in attachments
    /**
     * A pending document matches by path alone, so the same file under another title still counts
     * as attached.
     */
    override fun isPendingDocumentAttached(document: PendingDocumentAttachment) = attachments.any { it is PendingDocumentAttachment && it.path == document.path }

    /**
     * Videos and tracks match by owner id and item id, not by object, so the same video found
     * twice counts as one.
     */
    override fun isVideoAttached(video: VideoFile) =
        attachments.any { it is VideoAttachment && it.video.ownerId == video.ownerId && it.video.videoId == video.videoId }

    override fun isMusicTrackAttached(track: MusicTrack) =
        attachments.any { it is AudioAttachment && it.track.ownerId == track.ownerId && it.track.id == track.id }

    /**
     * Null when an equal pending video is already in the list.
     */
    override fun createPendingVideo(path: String) = PendingVideoAttachment(path).takeIf { it !in attachments }

    // The settings

    override fun getTopicId() = topicId

    override fun setTopicId(id: Int) {
        topicId = id
        // -1 clears the topic and shows the hint again.
        if (id == -1) settings.showTopicHint() else settings.hideTopicHint()
    }

    /**
     * Topic ids are 1-based positions in the string array, so the first title gets id 1.
     */
    override fun getTopics() = AppContextHolder.context.resources.getStringArray(R.array.posting_topics).mapIndexed { i, title -> PostTopic(i + 1, title) }
    override fun isOptionEnabled() = optionEnabled

    override fun setOptionEnabled(enabled: Boolean) {
        optionEnabled = enabled
    }

    override fun isSecondOptionEnabled() = secondOptionEnabled

    override fun setSecondOptionEnabled(enabled: Boolean) {
        secondOptionEnabled = enabled
    }

    /** Nothing is kept of the options being seen. */
    override fun onOptionOneShown() {
    }

    override fun onOptionTwoShown() {
    }

    /**
     * Sets the repeat option to the opposite of what the view shows as checked.
     */
    override fun onRepeatClick() = settings.setRepeatOption(!settingsView.isRepeatChecked())
    override fun getPostponeDate() = postponeDate

    override fun setPostponeDate(date: Date?) {
        postponeDate = date
        // The date is stored and also passed to the settings presenter, which receives null as
        // well.
        settings.setDate(date)
    }

    override fun setHasEnabledOptions(enabled: Boolean) = screen.setOptionsMarked(enabled)

    // Publishing

    /** Uploads what the post needs, then publishes it; the screen hears how it went. */
    fun publish() {
        // Publish stays off until the request ends. Only the error path turns it back on, because
        // success closes the screen.
        screen.setPublishEnabled(false)
        val request = NewPostRequest(SparseArray<Owner>())
        request.param("owner_id", ownerId)
        request.param("message", text)
        // Milliseconds become seconds: 90 000 ms gives 90.
        postponeDate?.let { request.param("publish_date", (it.time / 1000).toInt()) }
        if (topicId != -1) request.param("topic_id", topicId)
        copyright?.let { request.param("copyright", it) }
        if (settingsView.isCommentsChecked()) request.param("close_comments", 1)
        if (settingsView.isSignedChecked()) request.param("signed", 1)
        // A place is sent as coordinates instead of an attachment id.
        attachments.filterIsInstance<GeoAttachment>().forEach {
            request.param("lat", it.latitude.toString())
            request.param("long", it.longitude.toString())
        }
        // A local copy lets the null check below smart-cast.
        val background = background
        // A poster sends no other attachments, because isPoster needs the list to be empty.
        val post: Observable<Post> = if (isPoster && background != null) {
            // The picture is drawn on the calling thread before any request starts.
            val image = drawPoster()
            val posterParams = PostingPosterParams(text, background)
            val requestParams = PostingRequestParams(background.id, background.accessHash, image)
            // Gets an upload target, uploads the picture through the two mappers, then sends the
            // request that the mapper returns as the pair's first item.
            PosterUpload(ownerId).toObservable()
                .flatMap(UploadRequestMapper(posterParams, requestParams, background.ownerId))
                .map(PostAttachmentMapper(request, requestParams, background.ownerId, posterParams))
                .flatMap { it.first.toObservable() }
        } else {
            // concatMap uploads files one at a time and keeps the list order. With an upload
            // prefix P, two items (owner 1, id 2 and owner 3, id 4) join as "P1_2,P3_4".
            Observable.fromIterable(attachments.filter { it !is GeoAttachment }).concatMap { attachmentId(it) }.toList().toObservable()
                .flatMap { ids ->
                    if (ids.isNotEmpty()) request.setAttachment(ids.joinToString(","))
                    // With no attachments, the request is sent without the attachment parameter.
                    request.toObservable()
                }
        }
        // Results come back on the main thread, where the fragment touches its views. Adding to
        // disposables ties this work to onStop.
        disposables.add(post.observeOn(AndroidSchedulers.mainThread()).subscribe({ screen.onPublished() }, {
            screen.setPublishEnabled(true)
            screen.onPublishFailed(it)
        }))
    }

    /** The poster's picture, in a file. */
    private fun drawPoster(): String {
        // The editor's parent is drawn into a bitmap, which captures the text and the background
        // together.
        val poster = posterView.requireEditText().parent as View
        // maxOf(…, 1) keeps createBitmap from throwing on a view not yet measured, whose width or
        // height is 0.
        val bitmap = Bitmap.createBitmap(maxOf(poster.width, 1), maxOf(poster.height, 1), Bitmap.Config.ARGB_8888)
        poster.draw(Canvas(bitmap))
        // One fixed name in the cache directory, so each publish overwrites the previous poster
        // file.
        val file = File(poster.context.cacheDir, "poster.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }

    /** How the API names [attachment]; a file of the device is uploaded first. */
    private fun attachmentId(attachment: Attachment): Observable<String> = when (attachment) {
        is PendingPhotoAttachment -> upload(attachment.path, PosterUpload.Type.PHOTO)
        is PendingVideoAttachment -> upload(attachment.path, PosterUpload.Type.VIDEO)
        is PendingDocumentAttachment -> upload(attachment.path, PosterUpload.Type.DOC)
        else -> Observable.just(when (attachment) {
            is PhotoAttachment -> "photo${attachment.ownerId}_${attachment.id}"
            is VideoAttachment -> "video${attachment.video.ownerId}_${attachment.video.videoId}"
            is DocumentAttachment -> "doc${attachment.document.ownerId}_${attachment.document.id}"
            is AudioAttachment -> "audio${attachment.track.ownerId}_${attachment.track.id}"
            is PollAttachment -> "poll${attachment.ownerId}_${attachment.id}"
            is MarketAttachment -> "market${attachment.good.owner_id}_${attachment.good.id}"
            is EventAttachment -> "event${attachment.id}"
            is LinkAttachment -> attachment.url
            is SnippetAttachment -> attachment.link.url
            else -> attachment.toString()
        })
    }

    /**
     * Gets an upload target for the type, uploads the file there, and builds the id from the
     * type's prefix and the saved item's owner and id. For example, prefix P, owner 5 and id 7
     * give "P5_7".
     */
    private fun upload(path: String, type: PosterUpload.Type): Observable<String> =
        PosterUpload(ownerId, type).toObservable().flatMap { PosterUploadRequest(it, path, type).toObservable() }
            .map { "${type.attachmentType}${it.ownerId}_${it.id}" }

    companion object {
        /**
         * Places do not count toward this limit.
         */
        const val MAX_ATTACHMENTS = 10
    }
}
