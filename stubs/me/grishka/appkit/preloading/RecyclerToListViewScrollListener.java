package me.grishka.appkit.preloading;

import android.widget.AbsListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the appkit library's listener (no registry serves appkit): it tells a ListView-style scroll
 * listener what a RecyclerView does (its scroll state, and the first visible item, the visible count and the total).
 */
public class RecyclerToListViewScrollListener extends RecyclerView.OnScrollListener {

    private final AbsListView.OnScrollListener listener;

    public RecyclerToListViewScrollListener(AbsListView.OnScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        int state = newState == RecyclerView.SCROLL_STATE_IDLE ? AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                : newState == RecyclerView.SCROLL_STATE_DRAGGING ? AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                : AbsListView.OnScrollListener.SCROLL_STATE_FLING;
        listener.onScrollStateChanged(null, state);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int first = manager.findFirstVisibleItemPosition();
        int last = manager.findLastVisibleItemPosition();
        listener.onScroll(null, first, first < 0 ? 0 : last - first + 1, manager.getItemCount());
    }
}
