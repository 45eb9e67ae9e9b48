package com.vk.libvideo.dialogs;

import android.graphics.Rect;
import android.widget.ImageView;

/**
 * The opener of a full-screen video dialog, which owns the view the video is shown in before and after: it gives
 * that view's place and how the video fills it, and is told as the dialog shows and hides.
 */
public interface AnimationDialogCallback {

    /** The source view's place on the screen; null when it is not shown. */
    Rect getViewLocation();

    /** Where the video goes in the dialog; null: the dialog's video frame. */
    Rect getTargetRect();

    default Rect fullRect() {
        return getTargetRect();
    }

    ImageView.ScaleType getContentScaleType();

    /** How much lower than its view's place the source shows the video, in pixels. */
    int verticalOffset();

    /** Whether the source view is there to animate from and back to. */
    boolean hasAnimatedView();

    boolean shouldAnimateOnDismiss();

    /** Before an animation: the source view's place is taken anew. */
    void prepareAnimation();

    default void beginHide() {
        prepareAnimation();
    }

    /** The show starts: the video goes to the dialog. */
    void resetPosition();

    default void startShow() {
        resetPosition();
    }

    void onDialogShown();

    /** The dialog has hidden: the video goes back to the source view. */
    void onDialogHidden();

    default void finishHide() {
        onDialogHidden();
    }
}
