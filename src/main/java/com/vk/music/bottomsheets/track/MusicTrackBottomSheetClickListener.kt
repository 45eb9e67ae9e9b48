/*
 * Routes clicks from a music track bottom sheet to track operations, turning each clicked item of
 * type T into a MusicTrack through the model. onAction lets the optional delegate and then
 * MusicBottomSheetHook claim an action first, and only then dispatches on the action id to model
 * calls, dialogs or screens. Every asynchronous model operation stored in the shared disposable
 * field is started only while that field is null and clears it when it finishes, so at most one of
 * them runs at a time and a second request is refused with false. Adding to a playlist takes two
 * steps: onAction stores the item as pending and launches a picker for its result, and the nested
 * PlaylistResultListener completes the add when the result arrives, then clears the pending item.
 */
package com.vk.music.bottomsheets.track

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import com.vk.bridges.AuthBridge
import com.vk.bridges.SharingBridge
import com.vk.cameraui.builder.CameraBuilder
import com.vk.core.dialogs.alert.VkAlertDialog
import com.vk.core.extensions.subscribeQuietly
import com.vk.core.util.AppContextHolder
import com.vk.core.util.CollectionUtils
import com.vk.core.util.ToastUtils
import com.vk.core.widget.LifecycleHandler
import com.vk.core.widget.LifecycleListener
import com.vk.dto.group.Group
import com.vk.dto.music.MusicTrack
import com.vk.dto.music.Playlist
import com.vk.music.artists.chooser.MusicArtistSelector
import com.vk.music.bottomsheets.action.MusicAction
import com.vk.music.common.BoomModel
import com.vk.music.common.Music
import com.vk.music.common.MusicPlaybackLaunchContext
import com.vk.music.fragment.PlaylistsFragment
import com.vk.music.player.PlayerModel
import com.vk.music.playlist.PlaylistsExt
import com.vk.music.playlist.PlaylistsModel
import com.vk.music.playlist.modern.MusicPlaylistFragment
import com.vk.music.podcasts.episode.PodcastEpisodeFragment
import com.vk.music.ui.common.MusicUI
import com.vk.stat.scheme.SchemeStat
import com.vtosters.lite.R
import com.vtosters.lite.attachments.AudioAttachment
import com.vtosters.lite.data.Groups
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import ru.vtosters.lite.music.hook.MusicBottomSheetHook

/**
 * Implements the sheet's action callback; the delegate gets first say on every action, and
 * playerModel defaults to the shared player provider.
 */
class MusicTrackBottomSheetClickListener<T>(
    private val activity: Activity,
    private val model: MusicTrackBottomSheetModel<T>,
    private val delegate: MusicAction.Callback<T>? = null,
    private val playerModel: PlayerModel = Music.Components.playerProvider().get()
) : MusicAction.Callback<T>, DialogInterface.OnDismissListener {


    /**
     * Holds the one running asynchronous operation, so non-null means busy; each operation stored
     * here resets it to null in doFinally, which runs on completion, error or dispose alike.
     */
    private var disposable: Disposable? = null
    /**
     * The item waiting for a playlist choice; it is set before the picker starts and cleared once
     * a result with the picker's request code is handled.
     */
    private var pendingItem: T? = null
    /**
     * Installed on the activity at construction and uninstalled in onDismiss; the playlist picker
     * is started through it under lifecycleListener's id.
     */
    private val lifecycleHandler = LifecycleHandler.install(activity)
    private val lifecycleListener = PlaylistResultListener(this)

    /**
     * Wraps model.addMusic with a toast and subscribes, returning the subscription so the caller
     * can store it in the busy slot that doFinally later frees.
     */
    private fun addTrack(track: MusicTrack, context: MusicPlaybackLaunchContext): Disposable {
        return MusicUI.withToast(model.addMusic(track, context), 2131888294).doFinally {
            disposable = null
        }.subscribeQuietly()
    }

    /**
     * Builds a multi-choice dialog of the current user plus the loaded groups, pre-checks ids
     * already selected in the owners model, and on confirm saves the checked ids together with the
     * player's current track.
     */
    private fun showGroupPicker(context: Context) {
        val groups = ArrayList<Group>()
        Groups.load(groups, 2)
        val selectionGroups = Music.Components.ownersModel().selectedOwnerIds()
        // The first entry is the current user, the user's groups follow with negative ids
        val groupNames = mutableListOf(context.resources.getString(2131888310))
        val items = arrayListOf(AuthBridge.get().currentUserId())
        val selection = mutableListOf(selectionGroups.contains(AuthBridge.get().currentUserId()))
        // Each group id is forced negative by -abs, so an id of 42 or -42 both become -42,
        // matching the form used for the selection lookup.
        for (group in groups) {
            selection.add(selectionGroups.contains(-Math.abs(group.id)))
            items.add(-Math.abs(group.id))
            groupNames.add(group.name)
        }
        val builder = VkAlertDialog.Builder(context)
        builder.setTitle(2131886373)
        // items, groupNames and selection stay index-aligned, and selection is the same list that
        // MultiChoiceClickListener updates on each toggle, so the positive button reads the final
        // checked state.
        builder.setMultiChoiceItems(groupNames.toTypedArray<CharSequence>(), selection.toBooleanArray(), MultiChoiceClickListener(selection))
        builder.setPositiveButton(2131888569, DialogInterface.OnClickListener { _, _ ->
                    val selectedGroupIds = ArrayList<Int>()

                    // Keeps the ids whose index is checked; for example selection [true, false,
                    // true] over items [user, -10, -20] saves [user, -20].
                    items.forEachIndexed {
                            index, groupId ->
                        if (selection[index])
                            selectedGroupIds.add(groupId)
                    }

                    Music.Components.ownersModel().saveSelection(selectedGroupIds, playerModel.currentTrack())
                }
                )
        builder.setNegativeButton(2131886474, null)
        builder.show()
    }



    /**
     * Asks for confirmation, then removes the track either from the opened playlist or through
     * model.removeMusic.
     */
    private fun showRemoveDialog(track: MusicTrack) {
        val playlist = model.getPlaylist()
        val ownPlaylist = playlist?.forOwner(AuthBridge.get().currentUserId())
        // Remove from the opened playlist only when the current user can edit it
        val actualPlaylist = if (playlist != null && ownPlaylist != null && PlaylistsExt.isEditable(ownPlaylist)) {
            model.getPlaylist()
        } else {
            null
        }

        VkAlertDialog.Builder(activity).apply {
            setTitle(2131886714)
            setMessage(2131888005)
            setPositiveButton(2131886771, DialogInterface.OnClickListener { _, _ ->
                if (disposable != null) {
                    return@OnClickListener
                }
                // A null actualPlaylist, meaning no playlist is open or it is not editable for
                // this user, falls back to model.removeMusic.
                disposable = if (actualPlaylist == null) {
                    MusicUI.withToast(
                        model.removeMusic(track),
                        2131888298
                    ).doFinally {
                        disposable = null
                    }.subscribeQuietly()
                } else {
                    MusicUI.withToast(model.removeMusicFromPlaylist(track, actualPlaylist), 2131888298).doFinally {
                        disposable = null
                    }.subscribeQuietly()
                }
            })

            setNegativeButton(2131886474, DialogInterface.OnClickListener { _, _ -> })
            show()
        }

    }

    /**
     * Opens the track through model.openInBoom only when the account's isBoomEnabled flag is set;
     * either way the caller gets true.
     */
    private fun openTrackMenu(track: MusicTrack, context: MusicPlaybackLaunchContext): Boolean {
        if (AuthBridge.get().getAccount().isBoomEnabled()) {
            model.openInBoom(
                activity,
                track,
                BoomModel.From.MENU,
                context
            )
            return true
        }
        return true
    }

    /**
     * Podcast episodes open their episode screen with the podcast owner id; other tracks open
     * their album, and a track without an album does nothing.
     */
    override fun onItemClick(trackItem: T) {
        val track = model.getTrack(trackItem)
        if (track.isPodcast()) {
            PodcastEpisodeFragment.Builder(track.ownerId, track.id).apply { setOwnerId(track.podcastOwnerId) }.show(activity)
        } else {
            track.album?.let { MusicPlaylistFragment.Builder(it).show(activity) }
        }
    }

    /**
     * Returns true when the action was handled; false also covers a busy disposable, a restricted
     * track or a check the model rejects.
     */
    override fun onAction(action: MusicAction, trackItem: T): Boolean {
        if (delegate?.onAction(action, trackItem) == true) {
            return true
        }
        // The track and launch context are resolved once and shared by the hook and every branch
        // below.
        val track = model.getTrack(trackItem)
        val launchContext = model.getPlaybackLaunchContext()
        // An action handled by the hook is not processed here
        if (MusicBottomSheetHook.injectOnClick(action.id(), track, launchContext, model.getPlaylist())) {
            return true
        }
        when (action.id()) {
            2131363952 -> {
                MusicArtistSelector.show(activity, track, launchContext)
                return true
            }
            // Refused when the model says the track can't be added or another operation holds the
            // busy slot.
            R.id.action_add -> return if (!model.canAddMusic(track)) {
                false
            } else if (disposable != null) {
                false
            } else {
                disposable = addTrack(track, launchContext)
                true
            }
            2131363941 -> return if (disposable != null) {
                false
            } else {

                disposable = MusicUI.withToast(
                        model.unFaveAudio(track, launchContext),
                        2131888862
                    ).doFinally {
                        disposable = null
                    }.subscribeQuietly()
                true
            }
            2131363942 -> return if (disposable != null) {
                false
            } else {
                disposable = MusicUI.withToast(
                        model.faveAudio(track, launchContext),
                        2131888860
                    ).doFinally {
                        disposable = null
                    }.subscribeQuietly()
                true

            }

            // Remembers the item and registers the result listener before launching the picker,
            // because the add itself only happens in PlaylistResultListener once the result comes
            // back.
            2131363944 -> {
                pendingItem = trackItem
                lifecycleHandler.addListener(lifecycleListener)
                val listenerKey = lifecycleListener.id()
                val builder = PlaylistsFragment.Builder()
                val currentPlaylist = model.getPlaylist()
                // With no opened playlist, the picker gets PlaylistsModel.DEFAULT_PLAYLIST_ID
                // instead of a current playlist id.
                val playlistId: Long?
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.playlistId()
                } else {
                    playlistId = PlaylistsModel.DEFAULT_PLAYLIST_ID
                }

                builder.setPlaylistId(playlistId)
                builder.setTracks(CollectionUtils.toArrayList(arrayOf(track)))
                builder.setSelectMode(true)
                // Request code 1092 must match the check in
                // PlaylistResultListener.onActivityResult, or the result is ignored and the
                // pending item stays set.
                lifecycleHandler.startActivityForResult(listenerKey, builder.createIntent(activity), 1092)
                return true
            }
            2131363945 -> {
                // Restricted tracks cannot be offered to groups, so the action is reported as not
                // handled.
                return if (track.isRestricted()) {
                    false
                } else {
                    showGroupPicker(activity)
                    true
                }
            }
            // Queues the track without touching the busy slot, so this works even while another
            // operation runs.
            2131363955 -> {
                playerModel.addToQueue(listOf(track))
                ToastUtils.showToast(2131888290)
                return true
            }
            2131363956 -> return if (disposable != null) {
                false
            } else {
                // Loads similar tracks without a toast, still holding the busy slot until the load
                // finishes.
                disposable = model.loadSimilarTracks(track).doFinally {
                    disposable = null
                }.subscribeQuietly()
                true
            }
            R.id.action_menu -> return if (track.isRestricted()) {
                false
            } else {
                openTrackMenu(track, launchContext)
            }
            2131363959 -> {
                return if (!model.canRemove(track)) {
                    false
                } else {
                    showRemoveDialog(track)
                    true
                }
            }
            2131363960 -> return if (track.isRestricted()) {
                false
            } else {
                SharingBridge.instance().share(activity, AudioAttachment(track))
                return true
            }
            2131363961 -> {
                CameraBuilder(SchemeStat.EventScreen.STORY_VIEWER.name, "story_viewer_music_sheet").open(activity)
                return true
            }
            else -> return false
        }
    }

    /**
     * Uninstalls the lifecycle handler that was installed on the activity when this listener was
     * built.
     */
    override fun onDismiss(di: DialogInterface) {
        LifecycleHandler.uninstall(activity, lifecycleHandler)
    }

    /**
     * Completes the add-to-playlist step: reads the chosen playlist from the result extra and the
     * owner's pending item, then adds the track if nothing else is running.
     */
    class PlaylistResultListener<T>(private val owner: MusicTrackBottomSheetClickListener<T>) : LifecycleListener() {

        override fun onActivityResult(str: String, requestCode: Int, resultCode: Int, data: Intent?) {
            if (1092 == requestCode) {
                // A cancelled picker or a missing intent adds nothing.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val playlist = data.getParcelableExtra<Playlist>("result")
                    if (playlist != null) {
                        val trackItem = owner.pendingItem
                        // A missing pending item or a busy slot drops the chosen playlist without
                        // any message.
                        if (trackItem != null && owner.disposable == null) {
                            // The toast text embeds the playlist title, and ResetDisposeAction
                            // frees the busy slot when the add finishes.
                            owner.disposable = MusicUI.withToast(
                                    owner.model.addMusicToPlaylist(
                                        owner.model.getTrack(trackItem),
                                        playlist,
                                        owner.model.getPlaybackLaunchContext()
                                    ),
                                    AppContextHolder.context.getString(2131888296, playlist.title)
                                ).doFinally(ResetDisposeAction(playlist, this)).subscribeQuietly()
                        }
                    }
                }
                // For every result with this request code, successful or not, the listener
                // unregisters itself and the pending item is cleared, so each picker launch
                // handles a single result.
                owner.lifecycleHandler.removeListener(this)
                owner.pendingItem = null
            }
        }

        /**
         * Action form of the disposable reset that the other operations write as doFinally
         * lambdas; it clears the owner's field through the parent listener.
         */
        private class ResetDisposeAction(private val playlist: Playlist, private val parent: PlaylistResultListener<*>) : Action {

            override fun run() {
                parent.owner.disposable = null
            }

        }
    }

    /**
     * Writes each toggle into the shared selection list by position, which the dialog's positive
     * button reads when the choice is saved.
     */
    private class MultiChoiceClickListener(private val selection: MutableList<Boolean>) : DialogInterface.OnMultiChoiceClickListener {
        override fun onClick(dialog: DialogInterface, which: Int, isChecked: Boolean) {
            selection[which] = isChecked
        }
    }
}
