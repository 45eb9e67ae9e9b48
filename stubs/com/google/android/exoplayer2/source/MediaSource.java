package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.Format;

/**
 * Stand-in for an ExoPlayer media source (ExoPlayer is not served here, and the stand-in player decodes nothing):
 * the media's address and what a renderer would find in it, its duration, its video format and its text tracks.
 */
public class MediaSource {
    public final Uri uri;
    public final long durationMs;
    public final Format videoFormat;
    public final Format[] textFormats;

    public MediaSource(Uri uri, long durationMs, Format videoFormat, Format... textFormats) {
        this.uri = uri;
        this.durationMs = durationMs;
        this.videoFormat = videoFormat;
        this.textFormats = textFormats;
    }
}
