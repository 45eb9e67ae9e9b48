package com.vk.music.player;

import java.util.List;

/** Told of the player's changes, on the main thread. */
public interface PlayerListener {

    void onPlayStateChanged(PlayState state, TrackInfo info);

    /** The playing track's duration or position changed. */
    void onTrackInfoChanged(TrackInfo info);

    /** Another track of the queue became the current one. */
    void b(TrackInfo info);

    /** The repeat mode or shuffle changed. */
    void D();

    /** Playback went on to positionMs of durationMs. */
    void a(int positionMs, long durationMs);

    /** The queue changed. */
    void c(List<PlayerTrack> queue);

    class Adapter implements PlayerListener {
        @Override
        public void onPlayStateChanged(PlayState state, TrackInfo info) {
        }

        @Override
        public void onTrackInfoChanged(TrackInfo info) {
        }

        @Override
        public void b(TrackInfo info) {
        }

        @Override
        public void D() {
        }

        @Override
        public void a(int positionMs, long durationMs) {
        }

        @Override
        public void c(List<PlayerTrack> queue) {
        }
    }
}
