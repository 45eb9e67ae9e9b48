package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer's selected tracks (ExoPlayer is not served here); the app reads none of it. */
public final class TrackSelectionArray {
}
