package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer's buffering policy (ExoPlayer is not served here): the stand-in player buffers nothing. */
public interface LoadControl {
}
