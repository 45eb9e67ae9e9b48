package com.google.android.exoplayer2;

/** Stand-in for an ExoPlayer renderer (a media renderer is a device): its track type and whether it is ready. */
public interface Renderer {
    int getTrackType();

    boolean isReady();
}
