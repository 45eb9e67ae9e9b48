package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer's playback parameters (ExoPlayer is not served here): the speed. */
public final class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed) {
        this.speed = speed;
    }
}
