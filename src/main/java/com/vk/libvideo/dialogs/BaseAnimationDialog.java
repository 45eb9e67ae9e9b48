package com.vk.libvideo.dialogs;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.vk.libvideo.ui.layout.AbstractSwipeLayout;
import com.vk.media.player.video.MatrixProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A full-screen dialog that shows a video taken from a view of its opener (the callback) and gives it back when it
 * closes. Its content is a swipe layout filling the window; the subclass puts its views in it and names the video's
 * view (the primary provider) and the frame the video takes its size from (the primary view). Showing it runs
 * onShow; back, a swipe out and dismiss run the subclass's hide.
 */
public abstract class BaseAnimationDialog extends Dialog implements DialogInterface.OnShowListener {

    public static final TimeInterpolator interpolator = new DecelerateInterpolator();

    private final AnimationDialogCallback callback;
    private final AbstractSwipeLayout content;
    private Animator primaryAnimator;
    private Animator secondaryAnimator;
    private Animator mainAnimator;
    private Animator hideAnimator;
    private boolean dismissed;

    public BaseAnimationDialog(Activity activity, AnimationDialogCallback callback, int theme) {
        super(activity, theme);
        this.callback = callback;
        content = new AbstractSwipeLayout(activity) {
            @Override
            protected List<View> getVideoViews() {
                List<View> views = new ArrayList<>();
                for (MatrixProvider provider : new MatrixProvider[]{getPrimaryProvider(), getSecondaryProvider()}) {
                    if (provider != null && provider.videoView() != null) views.add(provider.videoView());
                }
                return views;
            }

            @Override
            protected void onVolumeChanged(float volume) {
                BaseAnimationDialog.this.onVolumeChanged(volume);
            }

            @Override
            protected void onSwipedOut(View view) {
                onHideRequested(view, false);
            }
        };
        setContentView(content);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setOnShowListener(this);
    }

    public AnimationDialogCallback getCallback() {
        return callback;
    }

    public AbstractSwipeLayout getContent() {
        return content;
    }

    public AbstractSwipeLayout getVideoContainer() {
        return content;
    }

    /** The view whose next frame starts an animation. */
    public View getAnimatedView() {
        return content;
    }

    /** The video's view. */
    public abstract MatrixProvider getPrimaryProvider();

    public final MatrixProvider primaryProvider() {
        return getPrimaryProvider();
    }

    /** A second video's view, if the dialog has one. */
    public MatrixProvider getSecondaryProvider() {
        return null;
    }

    public final MatrixProvider secondaryProvider() {
        return getSecondaryProvider();
    }

    /** The frame the video takes its size from. */
    public abstract View getPrimaryView();

    public View getSecondaryView() {
        return null;
    }

    /** Whether the system lets animations run (they are off when its animator duration scale is 0). */
    public boolean getAnimationsEnabled() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    public final boolean isAnimated() {
        return getAnimationsEnabled();
    }

    public void prepareAnimation() {
        callback.prepareAnimation();
    }

    public Animator getPrimaryAnimator() {
        return primaryAnimator;
    }

    public void setPrimaryAnimator(Animator animator) {
        primaryAnimator = animator;
    }

    public Animator getSecondaryAnimator() {
        return secondaryAnimator;
    }

    public void setSecondaryAnimator(Animator animator) {
        secondaryAnimator = animator;
    }

    public Animator getMainAnimator() {
        return mainAnimator;
    }

    public void setMainAnimator(Animator animator) {
        mainAnimator = animator;
    }

    public final Animator getAnimator() {
        return mainAnimator;
    }

    public final void setAnimator(Animator animator) {
        mainAnimator = animator;
    }

    public void setHideAnimator(Animator animator) {
        hideAnimator = animator;
    }

    public boolean isAnimating() {
        return mainAnimator != null && mainAnimator.isRunning();
    }

    public boolean isDismissed() {
        return dismissed;
    }

    /** Puts the content back where and as it is when shown. */
    public void resetState() {
        content.setTranslationX(0f);
        content.setTranslationY(0f);
        content.setAlpha(1f);
    }

    /** The video's volume, as the show and hide animations set it. */
    protected void onVolumeChanged(float volume) {
    }

    public boolean canAnimate() {
        return !isAnimating();
    }

    public boolean shouldFillScreen() {
        return true;
    }

    public boolean isDismissable() {
        return !dismissed;
    }

    /** Whether back runs the dialog's own close (else the dialog is cancelled, which dismisses it). */
    public boolean shouldCloseOnBack() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (shouldCloseOnBack()) onDismissRequested(false);
        else super.onBackPressed();
    }

    /** [view] was swiped out. */
    public void onHideRequested(View view, boolean animated) {
        onDismissRequest(view, animated);
    }

    public void onDismissRequest(View view, boolean animated) {
        dismiss();
    }

    public void onDismissRequested(boolean animated) {
        dismissAnimated(false);
    }

    public void dismissAnimated(boolean immediate) {
        dismiss();
    }

    /** Closes at once, without animation. */
    public void finishImmediately() {
        finishDismiss();
    }

    public void finishDismiss() {
        dismissed = true;
        super.dismiss();
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }

    /** Removes the window. */
    @Override
    public void dismiss() {
        dismissed = true;
        super.dismiss();
    }
}
