package com.vk.music.sections

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/** Keeps a touch that starts on a row that scrolls sideways (a section's row of items) from the parents' scrolling. */
class HorizontalScrollHelper : RecyclerView.OnItemTouchListener {

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) {
            val row = rv.findChildViewUnder(e.x, e.y)?.findViewById<RecyclerView>(com.vtosters.lite.R.id.list)
            if (row != null && (row.canScrollHorizontally(1) || row.canScrollHorizontally(-1))) {
                rv.parent?.requestDisallowInterceptTouchEvent(true)
            }
        }
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) = Unit

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) = Unit
}
