/*
 * Declares a paged music source. load, loadMore and refresh start reads, and hasMore and
 * getNextFrom describe the paging position. The getters expose what has been read. Listeners added
 * with addListener hear of the first page through onLoaded, with a null error on success, and of
 * later pages, playlists and tracks through the other callbacks. saveState and restoreState carry
 * the model in a Bundle, and stop and destroy end its work.
 */
package com.vk.music.model;

import android.content.Context;
import android.os.Bundle;

import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.dto.common.data.UserNotification;
import com.vk.dto.music.MusicTrack;
import com.vk.dto.music.Playlist;
import com.vk.music.common.BoomModel;
import com.vk.music.common.MusicPlaybackLaunchContext;
import com.vk.music.common.MusicTrackModel;
import com.vk.music.player.PlayerModel;

import java.util.List;

/** A page of music (an owner's tracks and playlists, or a catalog block) read from the server by pages. */
public interface MusicModel {

    void load();

    void refresh();

    void loadMore();

    boolean hasMore();

    List<MusicTrack> getTracks();

    List<Playlist> getPlaylists();

    List<UserNotification> getNotifications();

    String getTitle(Context context);

    String getIcon();

    boolean hasIcon();

    boolean isOwnerInfoMissing();

    int getOwnerId();

    boolean isCurrentUserMusic();

    boolean isTopAudios();

    String getNextFrom();

    String getErrorMessage();

    MusicPlaybackLaunchContext getLaunchContext();

    Playlist resolvePlaylist(Playlist playlist);

    /** Plays the page's tracks from the first. */
    void playAll(Context context);

    BoomModel getBoomModel();

    PlayerModel getPlayerModel();

    void addListener(MusicModelListener listener);

    void removeListener(MusicModelListener listener);

    Bundle saveState();

    void restoreState(Bundle state);

    void stop();

    void destroy();

    /**
     * The track events take a MusicTrackModel, not this model. They have the same parameters that
     * MusicTrackModelImpl passes to TrackModelCallback's onTrackAdded and onTrackRemoved.
     */
    interface MusicModelListener {
        /** The first page loaded (error null) or failed. */
        void onLoaded(MusicModel model, VKApiExecutionException error);

        void onMoreLoaded(MusicModel model, List<MusicTrack> tracks, VKApiExecutionException error);

        void onPlaylistAdded(MusicModel model, Playlist playlist);

        void onPlaylistFollowChanged(MusicModel model, Playlist playlist, boolean followed);

        void onPlaylistRemoved(MusicModel model, Playlist playlist);

        void onPlaylistUpdated(MusicModel model, Playlist playlist);

        void onTrackAdded(MusicTrackModel model, MusicTrack track, VKApiExecutionException error, boolean fromPlayer);

        void onTrackRemoved(MusicTrackModel model, MusicTrack track, VKApiExecutionException error, boolean fromPlayer);
    }
}
