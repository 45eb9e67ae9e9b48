package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer's track format (ExoPlayer is not served here): what the app reads of a track. */
public final class Format {
    public final String id;
    public final String label;
    public final int width;
    public final int height;
    public final int rotationDegrees;

    public Format(String id, String label, int width, int height, int rotationDegrees) {
        this.id = id;
        this.label = label;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }
}
