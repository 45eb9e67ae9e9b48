package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer's player states (ExoPlayer is not served here). */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;
}
