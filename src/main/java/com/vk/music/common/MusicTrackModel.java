package com.vk.music.common;

import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.dto.music.MusicTrack;
import com.vk.dto.music.Playlist;

/** Actions on tracks (adding one to a playlist), and the callbacks that tell their results. */
public interface MusicTrackModel extends ActiveModel {

    /** The track the actions are about: the one playing, or null. */
    MusicTrack getCurrentTrack();

    /** Adds the track to the playlist; the callbacks get onTrackAdded. */
    void addToPlaylist(MusicTrack track, Playlist playlist, MusicPlaybackLaunchContext context);

    void addListener(TrackModelCallback callback);

    void removeListener(TrackModelCallback callback);

    interface TrackModelCallback {
        /** A track was added (error null) or could not be. */
        void onTrackAdded(MusicTrackModel model, MusicTrack track, VKApiExecutionException error, boolean fromPlayer);

        void onTrackRemoved(MusicTrackModel model, MusicTrack track, VKApiExecutionException error, boolean fromPlayer);
    }

    class TrackModelAdapter implements TrackModelCallback {
        @Override
        public void onTrackAdded(MusicTrackModel model, MusicTrack track, VKApiExecutionException error, boolean fromPlayer) {
        }

        @Override
        public void onTrackRemoved(MusicTrackModel model, MusicTrack track, VKApiExecutionException error, boolean fromPlayer) {
        }
    }
}
