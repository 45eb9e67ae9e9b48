/*
 * Builds the video screen around one ExoPlayerBase. onCreateView inflates the layout, puts a
 * VideoTextureView on the player into the video frame, wires each button, and starts the VideoGet
 * request from the ids in the arguments. The first video of the answer reaches [show], which gives
 * the menus the video, feeds the player one source per quality and, for a live video, starts the
 * event stream. Menu choices come back through [onAction], player events through the StateListener
 * methods, and the full-screen dialog asks for the frame's place through the
 * AnimationDialogCallback methods. Every subscription sits in [disposables], which onDestroyView
 * disposes before releasing the player.
 */
package com.vk.libvideo

import android.content.res.Configuration
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.exoplayer2.Format
import com.vk.api.base.ApiUtils
import com.vk.api.video.VideoDelete
import com.vk.api.video.VideoGet
import com.vk.bridges.AuthBridge
import com.vk.core.dialogs.alert.VkAlertDialog
import com.vk.core.fragments.FragmentImpl
import com.vk.core.util.RxUtil
import com.vk.core.util.ToastUtils
import com.vk.dto.common.VideoFile
import com.vk.dto.gift.CatalogedGift
import com.vk.dto.group.Group
import com.vk.dto.user.UserProfile
import com.vk.dto.video.VideoOwner
import com.vk.extensions.setVisible
import com.vk.libvideo.a0.h.EventsProcessor
import com.vk.libvideo.a0.h.LiveGiftsController
import com.vk.libvideo.a0.h.LiveLongPollController
import com.vk.libvideo.b0.VideoSessionController
import com.vk.libvideo.bottomsheet.ModalDialogsController
import com.vk.libvideo.bottomsheet.VideoSpeedBottomSheet
import com.vk.libvideo.bottomsheet.VideoSubtitlesBottomSheet
import com.vk.libvideo.dialogs.AnimationDialogCallback
import com.vk.libvideo.dialogs.BaseAnimationDialog
import com.vk.libvideo.live.views.LiveEventsView
import com.vk.libvideo.live.views.actionlinkssnippet.ActionLinksSnippet
import com.vk.media.player.ExoPlayerBase
import com.vk.media.player.video.ExoLabeledVideoSource
import com.vk.media.player.video.VideoResizer
import com.vk.navigation.NavigatorKeys
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

/**
 * The video screen, opened by [VideoBridgeImpl.openVideo] with a video's owner and id: it asks the server for the
 * video and plays it through an [ExoPlayerBase] (a VKExoPlayer). Its chrome: play and pause, the position, the
 * menus of a [ModalDialogsController] (the main menu, the settings and their choices, the account's video menu,
 * the action link's menu) and full screen in an animated dialog; a tap on the video hides or shows the controls
 * with the system UI ([VideoSessionController]). A live video also shows its events from the long poll (chat,
 * donations, flying stickers, the action link) and sends paid gifts from the account's balance.
 */
class VideoFragment : FragmentImpl(), ExoPlayerBase.StateListener, ModalDialogsController.Listener,
    VideoSessionController.Controls, AnimationDialogCallback {

    /**
     * Created in onCreateView and released in onDestroyView, so it lives as long as the view.
     */
    lateinit var player: ExoPlayerBase
    lateinit var videoView: VideoTextureView
    var video: VideoFile? = null
    val dialogs = ModalDialogsController(this)
    val session = VideoSessionController(this).apply { tracker = VideoTracker() }
    var events: EventsProcessor? = null
    /**
     * Set while a full-screen dialog is open; onDialogHidden clears it.
     */
    var fullscreen: BaseAnimationDialog? = null
    lateinit var liveView: LiveEventsView
    lateinit var snippet: ActionLinksSnippet
    private lateinit var root: View
    private lateinit var frame: FrameLayout
    private val disposables = CompositeDisposable()
    /**
     * Only the play and pause buttons set this, so [isPaused] tells a user's pause apart from
     * playback stopped by an error or by the end.
     */
    private var paused = false
    /**
     * The controls start shown, so the first tap on the frame hides them.
     */
    private var controlsShown = true

    /**
     * The !! makes a missing id throw here instead of passing null on.
     */
    private fun <T : View> view(id: Int): T = root.findViewById<T>(id)!!

    private fun text(id: Int): TextView = view(id)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.video_fragment, container, false)
        frame = view(R.id.video_frame)
        player = ExoPlayerBase(requireContext())
        player.setStateListener(this)
        videoView = VideoTextureView(requireContext(), player)
        frame.addView(videoView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER))
        // A tap anywhere on the frame, not only on the video, toggles the controls.
        frame.setOnClickListener { toggleControls() }
        liveView = LiveEventsView(requireContext())
        snippet = ActionLinksSnippet(requireContext())
        view<LinearLayout>(R.id.video_live).apply {
            addView(snippet)
            addView(liveView)
        }
        val activity = requireActivity()
        // The one button plays or pauses depending on what the player is doing at the moment of
        // the tap.
        text(R.id.video_play).setOnClickListener { if (player.player.isPlaying()) pause() else play() }
        text(R.id.video_menu).setOnClickListener { dialogs.showMainDialog(activity) }
        text(R.id.video_settings).setOnClickListener {
            // Whether the player has any text track is worked out on each tap, so the menu sees
            // the tracks of the current source.
            dialogs.showSettingsMenu(activity, player.quality, player.textTracks.size() > 0, player.selectedTextTrack, true, R.string.video_speed)
        }
        text(R.id.video_more).setOnClickListener { dialogs.showVideoMenu(activity) }
        text(R.id.video_link).setOnClickListener { dialogs.showActionLinkMenu(activity) }
        text(R.id.video_fullscreen).setOnClickListener { openFullscreen() }
        text(R.id.video_gifts).setOnClickListener { showGifts() }
        session.bindView(root)
        // arguments may be null at this point, so the referrer is read with a safe call, while
        // requireArguments below throws if there are none.
        dialogs.setReferrer(arguments?.getString(NavigatorKeys.REF))
        val args = requireArguments()
        // An empty answer leaves the screen as it is; a failure puts the server's error message in
        // the status line.
        disposables.add(VideoGet(args.getInt(OWNER_ID), args.getInt(VIDEO_ID)).toUiObservable().subscribe(
            Consumer { list -> list.firstOrNull()?.let { show(it) } },
            Consumer { text(R.id.video_status).text = ApiUtils.getErrorMessage(requireContext(), it) }
        ))
        return root
    }

    private fun show(video: VideoFile) {
        this.video = video
        dialogs.setVideo(video)
        text(R.id.video_title).text = video.title
        // The link button shows only when the video has an action link.
        text(R.id.video_link).setVisible(video.actionLink != null)
        videoView.setContentSize(video.width, video.height)
        val subtitles = video.subtitles.map { Format(it, it, 0, 0, 0) }.toTypedArray()
        val sources = SparseArray<ExoLabeledVideoSource>()
        for (i in 0 until video.files.size()) {
            val quality = video.files.keyAt(i)
            // The width is scaled to this quality's height with the video's aspect. A 1280 by 720
            // video at quality 480 gives 1280 * 480 / 720 = 853. A height of 0 gives width 0
            // instead of dividing by zero.
            val format = Format(null, null, if (video.height > 0) video.width * quality / video.height else 0, quality, 0)
            // The duration is multiplied by 1000 as a Long, so 90 becomes 90000.
            sources.put(quality, ExoLabeledVideoSource(Uri.parse(video.files.valueAt(i)), video.duration * 1000L, format, subtitles, video.defaultSubtitle))
        }
        // SparseArray keeps its keys in ascending order, so the last key is the highest quality
        // and the player starts there. With no files, no source is set and isPlayable stays false.
        if (sources.size() > 0) player.setSources(sources, sources.keyAt(sources.size() - 1))
        if (video.live) startLive(video)
    }

    private fun startLive(video: VideoFile) {
        view<View>(R.id.video_live).visibility = View.VISIBLE
        val owner = VideoOwner(video)
        // A negative owner id is built as a group with the id's absolute value, so -42 gives group
        // 42. Any other owner id is built as a user with the owner name as first name.
        if (video.ownerId < 0) {
            owner.group = Group().apply { id = -video.ownerId; name = video.ownerName }
        } else {
            owner.profile = UserProfile().apply { uid = video.ownerId; firstName = video.ownerName; lastName = "" }
        }
        // liveView is handed in for three of the processor's contracts, and the snippet is set on
        // its own just below.
        val processor = EventsProcessor.create()
            .setVideoOwner(owner)
            .setUserProfile(UserProfile().apply { uid = AuthBridge.get().currentUserId() })
            .setChatContract(liveView)
            .setDonationContract(liveView)
            .setFlyContract(liveView)
        processor.setActionLinksSnippet(snippet)
        events = processor
        // Each long-poll event of this video goes to the processor. Disposing [disposables] ends
        // the stream, and onDestroyView disposes the processor too.
        disposables.add(LiveLongPollController.getInstance().observeEvents(video.ownerId, video.videoId)
            .subscribe(Consumer { processor.dispatchEvent(it) }, RxUtil.errorConsumer()))
        // The balance shows as soon as live starts, and again after each gift is sent.
        showBalance(LiveGiftsController.getInstance().balance)
    }

    private fun showBalance(balance: Observable<Int>) {
        // The result is moved to the main thread because the consumer changes a text view.
        disposables.add(balance.observeOn(AndroidSchedulers.mainThread()).subscribe(
            Consumer { text(R.id.video_balance).text = getString(R.string.live_balance, it) }, RxUtil.errorConsumer()))
    }

    /** The gift catalog; a gift chosen is sent, paid from the balance. */
    private fun showGifts() {
        // Does nothing before the video has loaded.
        val video = video ?: return
        val gifts = LiveGiftsController.getInstance()
        disposables.add(gifts.getGiftCatalog(video.ownerId, video.videoId, AuthBridge.get().currentUserId())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { catalog -> chooseGift(video, catalog) }, RxUtil.errorConsumer()))
    }

    private fun chooseGift(video: VideoFile, catalog: List<CatalogedGift>) {
        // Each item shows a gift's title and price; the index the user picks is the same index in
        // catalog.
        val titles = catalog.map { getString(R.string.live_gift_item, it.gift.title, it.price) }.toTypedArray<CharSequence>()
        VkAlertDialog.Builder(requireContext()).setTitle(R.string.live_gifts).setItems(titles) { _, which ->
            val sent = LiveGiftsController.getInstance().sendGift(video.ownerId, video.videoId, catalog[which].gift.id)
            // The new balance from the send replaces the shown one. A failure shows a toast first
            // and then reaches the same error consumer.
            showBalance(sent.map { it.balance }.doOnError { ToastUtils.showToast(ApiUtils.getErrorMessage(requireContext(), it)) })
        }.show()
    }

    /**
     * Clears the user's pause and updates the button before asking the player to start.
     */
    private fun play() {
        paused = false
        setPlaying(true)
        resume()
    }

    private fun pause() {
        paused = true
        player.player.pause()
        setPlaying(false)
    }

    private fun toggleControls() {
        controlsShown = !controlsShown
        session.updateViewVisibility(view(R.id.video_controls), controlsShown, true)
        // Hiding the controls also hides the navigation and status bars; showing them sets the
        // flags back to 0.
        root.systemUiVisibility = if (controlsShown) 0 else View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    private fun openFullscreen() {
        val video = video ?: return
        val activity = requireActivity()
        // A live video gets the feed-style dialog, which closes back to the frame only while
        // getViewLocation returns a rect.
        val dialog = if (video.live) LiveFullscreenDialog(activity, this, player, video) else VideoFullscreenDialog(activity, this, player, video)
        fullscreen = dialog
        dialog.show()
    }

    /**
     * Only a VideoFullscreenDialog is passed configuration changes; the live dialog gets none.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        (fullscreen as? VideoFullscreenDialog)?.onConfigurationChanged(newConfig)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing first stops the request, long-poll and balance callbacks from touching views
        // that are going away. The player is released last, after the dialogs that show its video
        // are finished.
        disposables.dispose()
        events?.dispose()
        dialogs.dismissAll()
        fullscreen?.finishImmediately()
        session.bindView(null)
        player.release()
    }

    // The controls (VideoSessionController.Controls)

    override fun isPaused() = paused

    /**
     * True once show has set a source; a video with no files never gets one.
     */
    override fun isPlayable() = player.videoSource != null

    override fun setPlaying(playing: Boolean) {
        // The label names what the next tap does, so it shows the pause text while playing.
        text(R.id.video_play).setText(if (playing) R.string.video_pause else R.string.video_play)
        session.onPlaybackState(playing)
    }

    override fun resume() = player.player.startPlayback(true)

    // The menus (ModalDialogsController.Listener)

    override fun onAction(action: Int) {
        val activity = requireActivity()
        val video = video ?: return
        // The branches are tested in order: the exact ids first, then the open ranges. An action
        // at or above ACTION_SUBTITLES - 1 counts as a subtitle choice even if it also passes the
        // speed test. Anything below both ranges is taken as a quality key.
        when {
            action == R.id.remove -> disposables.add(VideoDelete(video.ownerId, video.videoId).toUiObservable().subscribe(
                Consumer { finish() }, Consumer { ToastUtils.showToast(ApiUtils.getErrorMessage(activity, it)) }))
            action == R.id.video_settings_quality -> dialogs.showQualityMenu(activity, player.quality, player.qualities)
            action == R.id.video_settings_speed -> dialogs.showSpeedMenu(activity, player.speed)
            action == R.id.video_settings_subtitles -> dialogs.showSubtitlesMenu(activity, player.selectedTextTrack, player.textTracks)
            // The offset from ACTION_SUBTITLES is passed as the track index: ACTION_SUBTITLES + 2
            // passes 2, and ACTION_SUBTITLES - 1 passes -1.
            action >= VideoSubtitlesBottomSheet.ACTION_SUBTITLES - 1 -> player.selectTextTrack(action - VideoSubtitlesBottomSheet.ACTION_SUBTITLES)
            // The offset from ACTION_SPEED is the speed in hundredths, so ACTION_SPEED + 150 sets
            // 1.5.
            action >= VideoSpeedBottomSheet.ACTION_SPEED -> player.speed = (action - VideoSpeedBottomSheet.ACTION_SPEED) / 100f
            else -> player.quality = action
        }
    }

    // The player's events (ExoPlayerBase.StateListener)

    override fun onProgress(player: ExoPlayerBase, position: Int, duration: Int) {
        // Both values are divided by 1000 with integer division, so 65400 and 180000 show as 65
        // and 180.
        text(R.id.video_position).text = getString(R.string.video_position, position / 1000, duration / 1000)
    }

    override fun onBufferingUpdate(player: ExoPlayerBase, percent: Int) {}

    /**
     * The first size and each later change take the same path.
     */
    override fun onVideoSizeReady(player: ExoPlayerBase, width: Int, height: Int) = onVideoSizeChanged(player, width, height)

    override fun onVideoSizeChanged(player: ExoPlayerBase, width: Int, height: Int) {
        videoView.setContentSize(width, height)
        // The texture view gets the new content size first, so the resizer fits the frame to that
        // size.
        VideoResizer.applySize(frame, videoView)
    }

    override fun onError(player: ExoPlayerBase, type: Int) {
        text(R.id.video_status).text = getString(R.string.video_error, type)
        // An error resets the play button but not paused, so isPaused stays as the user left it.
        setPlaying(false)
    }

    override fun onBufferingStart(player: ExoPlayerBase) = text(R.id.video_status).setText(R.string.video_buffering)

    override fun onBufferingEnd(player: ExoPlayerBase) {
        text(R.id.video_status).text = null
    }

    override fun onPlaybackEnded() {
        text(R.id.video_status).setText(R.string.video_ended)
        setPlaying(false)
    }

    override fun onAudioSessionId(player: ExoPlayerBase, audioSessionId: Int) {}

    // The full-screen dialogs' opener (AnimationDialogCallback): the video frame of this screen

    override fun getViewLocation(): Rect? {
        // Returns null while the frame is off screen; LiveFullscreenDialog then closes without
        // animating back.
        if (!frame.isShown) return null
        val location = IntArray(2)
        frame.getLocationOnScreen(location)
        // Gives the frame's rect in screen coordinates. A frame at (0, 200) that is 1080 by 608
        // gives the rect 0, 200, 1080, 808.
        return Rect(location[0], location[1], location[0] + frame.width, location[1] + frame.height)
    }

    override fun getTargetRect(): Rect? = null

    override fun getContentScaleType() = ImageView.ScaleType.FIT_CENTER

    override fun verticalOffset() = 0

    override fun hasAnimatedView() = frame.isShown

    override fun shouldAnimateOnDismiss() = frame.isShown

    override fun prepareAnimation() {}

    override fun resetPosition() {
        // The inline video view hides while the dialog shows the same player.
        videoView.visibility = View.INVISIBLE
    }

    override fun onDialogShown() {}

    override fun onDialogHidden() {
        fullscreen = null
        videoView.visibility = View.VISIBLE
        // The inline view shows again, and attach() is called on it once the dialog is gone.
        videoView.attach()
    }

    companion object {
        /**
         * These are the argument keys that VideoBridgeImpl.openVideo writes and onCreateView
         * reads.
         */
        const val OWNER_ID = "owner_id"
        const val VIDEO_ID = "video_id"
    }
}
