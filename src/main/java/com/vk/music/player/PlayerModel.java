package com.vk.music.player;

import androidx.annotation.Nullable;

import com.vk.dto.music.MusicTrack;
import com.vk.music.common.ActiveModel;
import com.vk.music.common.MusicPlaybackLaunchContext;

import io.reactivex.Observable;

import java.util.List;

/** The app's player: a queue of tracks, its play state and modes, and the listeners told of them. */
public interface PlayerModel extends ActiveModel {

    /** Where the queue was started from. */
    MusicPlaybackLaunchContext getLaunchContext();

    /** The next repeat mode: none, list, track, none... */
    void toggleLoopMode();

    /** Turns shuffle on or off. */
    void toggleShuffle();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    /** Adds the listener; with notifyNow it gets the queue and the play state at once. */
    void addListener(PlayerListener listener, boolean notifyNow);

    void removeListener(PlayerListener listener);

    /** The track of the queue that is playing or paused; null when none is. */
    @Nullable
    MusicTrack currentTrack();

    LoopMode getLoopMode();

    /** Whether shuffle is on. */
    boolean isShuffled();

    /** The queue in its playing order. */
    List<PlayerTrack> getActualTrackList();

    /**
     * Plays tracks from the first; with loadMore the queue becomes what the observable brings (played from its
     * first track when tracks is empty).
     */
    void playTracks(Observable<? extends List<MusicTrack>> more, List<MusicTrack> tracks, MusicPlaybackLaunchContext context, boolean loadMore);

    /**
     * Plays track, the queue becoming tracks (or the track alone); with restart false, the current track is resumed
     * rather than started again.
     */
    void play(MusicTrack track, List<MusicTrack> tracks, boolean restart, MusicPlaybackLaunchContext context);

    /** Adds tracks at the end of the queue. */
    void appendTracks(List<MusicTrack> tracks);

    /** Adds tracks to play next, after the current one. */
    void addToQueue(List<MusicTrack> tracks);

    /** Whether the queue playing (or paused) was started from the catalog section sectionId. */
    boolean isPlayingSection(String sectionId);

    boolean isPlaying();

    void pause();

    void resume();

    void next();

    void prev();

    void seek(int positionMs);

    /** Ends playback (STOPPED). */
    void stop();

    /** Tells of a new launch context. */
    interface Callback {
        void onLaunchContextChanged(PlayerModel model);

        class Adapter implements Callback {
            @Override
            public void onLaunchContextChanged(PlayerModel model) {
            }
        }
    }
}
