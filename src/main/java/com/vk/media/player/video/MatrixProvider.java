package com.vk.media.player.video;

import android.view.View;
import android.widget.ImageView;

/** A view that shows a video: the video's size, how it fills the view, and the view. */
public interface MatrixProvider {
    int getContentWidth();

    int getContentHeight();

    ImageView.ScaleType getContentScaleType();

    View videoView();

    default View getContentView() {
        return videoView();
    }
}
