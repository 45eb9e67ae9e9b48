package me.grishka.appkit.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;

import me.grishka.appkit.preloading.RecyclerToListViewScrollListener;

/**
 * Stand-in for the appkit library's RecyclerView (no registry serves appkit): it takes ListView-style scroll
 * listeners, and while an item is pressed draws a highlight over the bounds its provider gives for it.
 */
public class UsableRecyclerView extends RecyclerView {

    /** Gives the bounds to highlight for a pressed child (a row may be one part of a larger item). */
    public interface SelectorBoundsProvider {
        void getItemRectInList(View view, Rect out);
    }

    private SelectorBoundsProvider selectorBoundsProvider;
    private final Rect selectorBounds = new Rect();
    private final Paint selectorPaint = new Paint();
    private boolean pressed;

    public UsableRecyclerView(Context context) {
        super(context);
        selectorPaint.setColor(0x22000000);
    }

    /** Adds a ListView-style scroll listener. */
    public void a(AbsListView.OnScrollListener listener) {
        addOnScrollListener(new RecyclerToListViewScrollListener(listener));
    }

    public void setSelectorBoundsProvider(SelectorBoundsProvider provider) {
        selectorBoundsProvider = provider;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View child = findChildViewUnder(e.getX(), e.getY());
            pressed = child != null;
            if (pressed) {
                selectorBounds.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                if (selectorBoundsProvider != null) {
                    selectorBoundsProvider.getItemRectInList(child, selectorBounds);
                }
            }
            invalidate();
        } else if (e.getActionMasked() != MotionEvent.ACTION_MOVE) {
            pressed = false;
            invalidate();
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (pressed) {
            canvas.drawRect(selectorBounds, selectorPaint);
        }
    }
}
