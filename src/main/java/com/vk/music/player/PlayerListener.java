package com.vk.music.player;

import java.util.List;

/** Told of the player's changes, on the main thread. */
public interface PlayerListener {

    void onPlayStateChanged(PlayState state, TrackInfo info);

    /** The playing track's duration or position changed. */
    void onTrackInfoChanged(TrackInfo info);

    /** Another track of the queue became the current one. */
    void onTrackChanged(TrackInfo info);

    /** The repeat mode or shuffle changed. */
    void onModesChanged();

    /** Playback went on to positionMs of durationMs. */
    void onProgressChanged(int positionMs, long durationMs);

    /** The queue changed. */
    void onQueueChanged(List<PlayerTrack> queue);

    class Adapter implements PlayerListener {
        @Override
        public void onPlayStateChanged(PlayState state, TrackInfo info) {
        }

        @Override
        public void onTrackInfoChanged(TrackInfo info) {
        }

        @Override
        public void onTrackChanged(TrackInfo info) {
        }

        @Override
        public void onModesChanged() {
        }

        @Override
        public void onProgressChanged(int positionMs, long durationMs) {
        }

        @Override
        public void onQueueChanged(List<PlayerTrack> queue) {
        }
    }
}
