package com.vk.music.artists

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

/** Header views that follow the app bar (see MusicAppBarOffsetHelper) get [onOffsetChanged] with their translation. */
interface MusicAppBarOffsetListener {
    fun onOffsetChanged(offset: Float)
}

/** An app bar that stays as it is: it neither collapses with the list's scrolling nor under a drag (tablets). */
class BlockingScrollBehaviour : AppBarLayout.Behavior() {

    init {
        setDragCallback(object : DragCallback() {
            override fun canDrag(appBarLayout: AppBarLayout) = false
        })
    }

    override fun onStartNestedScroll(parent: CoordinatorLayout, child: AppBarLayout, directTargetChild: View, target: View, nestedScrollAxes: Int, type: Int) = false
}
