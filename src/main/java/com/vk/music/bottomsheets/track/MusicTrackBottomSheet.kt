/*
 * Builds a track's menu and carries out its actions through a model. MusicTrackBottomSheet.show
 * makes a MusicTrackBottomSheetModelImpl and a MusicTrackBottomSheetClickListener for the current
 * player, picks the actions the track allows, and shows a dialog whose first row is the track. The
 * model sends each action as an API request turned into a UI observable. On success it updates
 * local state: the shared track model, the track's favorite flag, or the player's queue.
 */
package com.vk.music.bottomsheets.track

import android.app.Activity
import android.app.Dialog
import com.vk.api.audio.AudioAction
import com.vk.api.audio.AudioAddToPlaylist
import com.vk.api.audio.AudioGetRecommendations
import com.vk.bridges.AuthBridge
import com.vk.core.dialogs.alert.VkAlertDialog
import com.vk.dto.music.MusicTrack
import com.vk.dto.music.Playlist
import com.vk.music.bottomsheets.action.MusicAction
import com.vk.music.common.BoomModel
import com.vk.music.common.Music
import com.vk.music.common.MusicPlaybackLaunchContext
import com.vk.music.model.v.MusicTrackModelImpl
import com.vk.music.player.PlayerModel
import com.vtosters.lite.R
import com.vtosters.lite.data.Groups
import io.reactivex.Observable

/** The actions on a track, API requests, and what the track's menu sheet opened from [playlist] (or none) shows. */
interface MusicTrackBottomSheetModel<T> {
    fun getTrack(item: T): MusicTrack
    fun getPlaybackLaunchContext(): MusicPlaybackLaunchContext
    fun getPlaylist(): Playlist?
    fun canAddMusic(track: MusicTrack): Boolean
    fun canRemove(track: MusicTrack): Boolean
    fun addMusic(track: MusicTrack, context: MusicPlaybackLaunchContext): Observable<Int>
    fun removeMusic(track: MusicTrack): Observable<Int>
    fun removeMusicFromPlaylist(track: MusicTrack, playlist: Playlist): Observable<Int>
    fun faveAudio(track: MusicTrack, context: MusicPlaybackLaunchContext): Observable<Int>
    fun unFaveAudio(track: MusicTrack, context: MusicPlaybackLaunchContext): Observable<Int>
    /** Plays the tracks like [track]. */
    fun loadSimilarTracks(track: MusicTrack): Observable<List<MusicTrack>>
    fun addMusicToPlaylist(track: MusicTrack, playlist: Playlist, context: MusicPlaybackLaunchContext): Observable<Int>
    fun openInBoom(activity: Activity, track: MusicTrack, from: BoomModel.From, context: MusicPlaybackLaunchContext)
}

/**
 * T is MusicTrack itself; the launch context and the playlist stay fixed for the menu's life.
 */
class MusicTrackBottomSheetModelImpl(
    private val context: MusicPlaybackLaunchContext,
    private val playlist: Playlist?,
    private val player: PlayerModel
) : MusicTrackBottomSheetModel<MusicTrack> {

    /**
     * A getter, so the current user id is read anew at each check.
     */
    private val me get() = AuthBridge.get().currentUserId()
    /**
     * Gets changed(track, added) after a successful add or delete.
     */
    private val tracks = MusicTrackModelImpl(player, Music.Components.boomModel(), AuthBridge.get(), Music.Components.statsTracker())

    override fun getTrack(item: MusicTrack) = item
    override fun getPlaybackLaunchContext() = context
    override fun getPlaylist() = playlist
    /**
     * Add is offered only when the track's owner is not the current user.
     */
    override fun canAddMusic(track: MusicTrack) = track.ownerId != me
    /**
     * Remove is offered for the user's own track, or when the menu's playlist gives a result from
     * forOwner for the user. With no playlist, only the first test counts.
     */
    override fun canRemove(track: MusicTrack) = track.ownerId == me || playlist?.forOwner(me) != null

    /**
     * doOnNext runs only when the request emits, so a failed add leaves the track model unchanged.
     */
    override fun addMusic(track: MusicTrack, context: MusicPlaybackLaunchContext) =
        AudioAction("audio.add", "owner_id" to track.ownerId, "audio_id" to track.id).toUiObservable().doOnNext { tracks.changed(track, true) }

    /**
     * Deletes the track by its own owner and id, then marks it removed in the track model.
     */
    override fun removeMusic(track: MusicTrack) = AudioAction("audio.delete", "owner_id" to track.ownerId, "audio_id" to track.id).toUiObservable()
        .doOnNext { tracks.changed(track, false) }

    /**
     * Removes by the playlist's owner and id, with the track passed as track.A1(). No local state
     * changes here.
     */
    override fun removeMusicFromPlaylist(track: MusicTrack, playlist: Playlist) = AudioAction("audio.removeFromPlaylist",
        "owner_id" to playlist.ownerId, "playlist_id" to playlist.id, "audio_ids" to track.A1()).toUiObservable()

    /**
     * The flag is set on the same track object, and show reads track.favorite, so the next menu
     * built for it offers Unfave.
     */
    override fun faveAudio(track: MusicTrack, context: MusicPlaybackLaunchContext) =
        AudioAction("fave.addAudio", "audio_id" to track.A1()).toUiObservable().doOnNext { track.favorite = true }

    override fun unFaveAudio(track: MusicTrack, context: MusicPlaybackLaunchContext) =
        AudioAction("fave.removeAudio", "audio_id" to track.A1()).toUiObservable().doOnNext { track.favorite = false }

    /**
     * The lambda's tracks is the result list, not the field. The first result starts playback with
     * the whole list as the queue, under the menu's launch context. An empty result plays nothing
     * but is still emitted.
     */
    override fun loadSimilarTracks(track: MusicTrack): Observable<List<MusicTrack>> = AudioGetRecommendations(track).toUiObservable()
        .doOnNext { tracks -> tracks.firstOrNull()?.let { player.play(it, tracks, true, context) } }

    override fun addMusicToPlaylist(track: MusicTrack, playlist: Playlist, context: MusicPlaybackLaunchContext) =
        AudioAddToPlaylist(playlist, track).toUiObservable()

    /** Boom, the separate paid music app, is never enabled for the account here (AuthAccount.isBoomEnabled). */
    override fun openInBoom(activity: Activity, track: MusicTrack, from: BoomModel.From, context: MusicPlaybackLaunchContext) = Unit
}

/** A track's menu: the track (a tap opens its album or episode), then the actions it allows, handled by the click listener. */
object MusicTrackBottomSheet {

    /**
     * Each call makes its own model and click listener around the current player.
     */
    fun show(activity: Activity, track: MusicTrack, playlist: Playlist?, context: MusicPlaybackLaunchContext): Dialog {
        Groups.reload(2)
        val player = Music.Components.playerProvider().get()
        val model = MusicTrackBottomSheetModelImpl(context, playlist, player)
        val listener = MusicTrackBottomSheetClickListener(activity, model, null, player)
        // listOfNotNull drops each failed takeIf, so this order is the menu's order. Add appears
        // only for others' tracks, Fave or Unfave follows track.favorite, Share and Broadcast
        // appear only for unrestricted tracks, Boom appears only when the account enables it, and
        // Remove appears only when canRemove allows it.
        val actions = listOfNotNull(
            MusicAction(R.id.music_action_play_next, R.string.music_action_play_next),
            MusicAction(R.id.action_add, R.string.music_action_add).takeIf { model.canAddMusic(track) },
            MusicAction(R.id.music_action_add_to_playlist, R.string.music_add_to_playlist),
            if (track.favorite) MusicAction(R.id.music_action_unfave, R.string.music_action_unfave) else MusicAction(R.id.music_action_fave, R.string.music_action_fave),
            MusicAction(R.id.music_action_artist, R.string.music_action_artist),
            MusicAction(R.id.music_action_similar, R.string.music_action_similar),
            MusicAction(R.id.music_action_share, R.string.music_action_share).takeIf { !track.isRestricted },
            MusicAction(R.id.music_action_broadcast, R.string.music_action_broadcast).takeIf { !track.isRestricted },
            MusicAction(R.id.action_menu, R.string.music_action_boom).takeIf { AuthBridge.get().account.isBoomEnabled && !track.isRestricted },
            MusicAction(R.id.music_action_story, R.string.music_action_story),
            MusicAction(R.id.music_action_remove, R.string.music_action_remove).takeIf { model.canRemove(track) }
        )
        // The track's toString fills row 0, ahead of each action's string resource.
        val titles = listOf<CharSequence>(track.toString()) + actions.map { activity.getString(it.title) }
        // Row 0 is the track, so row i maps to actions[i - 1]. For example, with 9 actions the
        // dialog has 10 rows, and tapping row 3 runs actions[2].
        return VkAlertDialog.Builder(activity).setItems(titles.toTypedArray()) { _, which ->
            if (which == 0) listener.onItemClick(track) else listener.onAction(actions[which - 1], track)
        }.show()
    }
}
