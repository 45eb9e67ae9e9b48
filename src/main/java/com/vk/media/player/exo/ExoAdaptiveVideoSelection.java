package com.vk.media.player.exo;

import com.google.android.exoplayer2.Format;

/** The adaptive choice of a video's quality. */
public final class ExoAdaptiveVideoSelection {

    private ExoAdaptiveVideoSelection() {
    }

    /** Lowers the quality after a playback error. */
    public interface AdaptiveSelectionPolicy {
        /** Whether a lower quality than [format]'s was taken. */
        boolean tryDownSwitch(Format format);
    }
}
