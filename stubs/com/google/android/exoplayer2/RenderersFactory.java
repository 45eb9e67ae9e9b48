package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer's renderer factory (ExoPlayer is not served here): the stand-in player has its own renderers. */
public interface RenderersFactory {
}
