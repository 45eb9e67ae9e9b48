package com.google.android.exoplayer2.source;

/** Stand-in for ExoPlayer's track group list (ExoPlayer is not served here). */
public final class TrackGroupArray {
    public final int length;
    private final TrackGroup[] groups;

    public TrackGroupArray(TrackGroup... groups) {
        this.groups = groups;
        length = groups.length;
    }

    public TrackGroup get(int index) {
        return groups[index];
    }
}
