/*
 * Three Property objects let an ObjectAnimator fade the background, the volume and the video
 * views' alpha. Each goes through its setter, so subclasses hear of every animated step. Touches
 * are intercepted only once a drag passes the touch slop. onTouchEvent then moves the whole layout
 * with the finger; on release it either hands the layout to onSwipedOut or animates it back to 0.
 * Subclasses supply the video views, react to volume changes and decide what a swipe-out does.
 */
package com.vk.libvideo.ui.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.List;

/**
 * The content of a full-screen video dialog: a black background of its own alpha, the volume the video plays at
 * and the alpha of the video views. Dragged up or down by more than a quarter of its height, it is swiped out;
 * less, it goes back.
 */
public abstract class AbstractSwipeLayout extends FrameLayout {

    /**
     * Each animated value passes through setVolume, so onVolumeChanged fires on every animation
     * frame.
     */
    public static final Property<AbstractSwipeLayout, Float> VOLUME = new Property<AbstractSwipeLayout, Float>(Float.class, "volume") {
        @Override
        public Float get(AbstractSwipeLayout layout) {
            return layout.getVolume();
        }

        @Override
        public void set(AbstractSwipeLayout layout, Float value) {
            layout.setVolume(value);
        }
    };

    /**
     * Each frame applies the alpha to every view that getVideoViews returns at that moment.
     */
    public static final Property<AbstractSwipeLayout, Float> VIDEO_VIEWS_ALPHA = new Property<AbstractSwipeLayout, Float>(Float.class, "videoViewsAlpha") {
        @Override
        public Float get(AbstractSwipeLayout layout) {
            return layout.getVideoViewsAlpha();
        }

        @Override
        public void set(AbstractSwipeLayout layout, Float value) {
            layout.setVideoViewsAlpha(value);
        }
    };

    /**
     * Integer because ColorDrawable alpha runs from 0 to 255.
     */
    public static final Property<AbstractSwipeLayout, Integer> BACKGROUND_ALPHA = new Property<AbstractSwipeLayout, Integer>(Integer.class, "backgroundAlpha") {
        @Override
        public Integer get(AbstractSwipeLayout layout) {
            return layout.getBackgroundAlpha();
        }

        @Override
        public void set(AbstractSwipeLayout layout, Integer value) {
            layout.setBackgroundAlpha(value);
        }
    };

    /**
     * A drawable of its own, so the background alpha fades the black without touching the
     * children's alpha.
     */
    private final ColorDrawable background = new ColorDrawable(Color.BLACK);
    private final int touchSlop;
    private float volume = 1f;
    private float videoViewsAlpha = 1f;
    /**
     * Raw screen Y of the last ACTION_DOWN. Raw so that this layout's own translation while
     * dragging doesn't shift the reference point.
     */
    private float downY;

    public AbstractSwipeLayout(Context context) {
        super(context);
        setBackground(background);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The views showing the video. */
    protected abstract List<View> getVideoViews();

    protected abstract void onVolumeChanged(float volume);

    protected abstract void onSwipedOut(View view);

    public int getBackgroundAlpha() {
        return background.getAlpha();
    }

    public void setBackgroundAlpha(int alpha) {
        background.setAlpha(alpha);
        invalidate();
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        onVolumeChanged(volume);
    }

    public float getVideoViewsAlpha() {
        return videoViewsAlpha;
    }

    public void setVideoViewsAlpha(float alpha) {
        videoViewsAlpha = alpha;
        for (View view : getVideoViews()) view.setAlpha(alpha);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Records the start on every DOWN, even one a child goes on to handle, so later MOVEs are
        // measured from it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) downY = event.getRawY();
        // Takes the gesture over only once the vertical distance exceeds the slop, e.g. with a 24
        // px slop a 20 px drag stays with the child and a 30 px drag comes here; horizontal
        // movement is not checked.
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getRawY() - downY) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the DOWN; returning true keeps the following events
                // coming here.
                downY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The translation is the whole distance since DOWN, so the content stays under the
                // finger in either direction.
                setTranslationY(event.getRawY() - downY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The threshold is a quarter of the height: at 2000 px, a drag of 501 px up or
                // down calls onSwipedOut, while 500 px animates back.
                if (Math.abs(getTranslationY()) > getHeight() / 4f) onSwipedOut(this);
                else animate().translationY(0f).start();
                return true;
            default:
                // Other actions, such as extra pointers, get FrameLayout's default handling.
                return super.onTouchEvent(event);
        }
    }
}
