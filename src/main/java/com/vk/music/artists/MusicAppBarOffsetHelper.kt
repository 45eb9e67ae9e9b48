/*
 * Shifts a set of views upward so they follow an app bar's collapse at half its scroll speed,
 * starting from a fixed base offset. On phones, configureAppBar calls applyOffset, which sets the
 * starting translation, passes it to the extra listeners and attaches one app bar listener; each
 * later callback computes -offset - verticalOffset / 2. On tablets the app bar's expansion is
 * blocked instead and no translation happens. setHeight only recomputes the stored offset, which
 * the attached listener reads on its next callback.
 */
package com.vk.music.artists

import android.content.Context
import android.util.TypedValue
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.NonBouncedAppBarLayout
import com.vk.core.util.Screen

class MusicAppBarOffsetHelper(
    private val context: Context,
    private var height: Int,
    private val views: List<View?>,
    private val listeners: List<MusicAppBarOffsetListener> = emptyList()
) {

    private var offset: Float = 0f

    private var isTablet: Boolean = false
    private var listenerAttached: Boolean = false

    private var toolbarHeight: Int = 0

    private fun updateOffset(context: Context) {
        // Example: height 600, toolbarHeight 72 and action bar 168 give (600 - 72 - 168) / 2 =
        // 180, so views start at translationY -180.
        offset = (height - toolbarHeight - getActionBarHeight(context)) / 2f
    }

    private fun getActionBarHeight(ctx: Context): Int {
        val value = TypedValue()
        // Falls back to 0 when the theme does not resolve actionBarSize.
        return if (ctx.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            TypedValue.complexToDimensionPixelSize(value.data, ctx.resources.displayMetrics)
        } else {
            0
        }
    }

    private fun attachOffsetListener(view: View) {
        // Set before registering so any later applyOffset returns early instead of adding a second
        // listener.
        listenerAttached = true

        // Views follow the app bar at half of its scroll offset
        val listener: (offset: Int) -> Unit = { verticalOffset ->
            val translation = -offset - verticalOffset / 2f

            views.forEach { it?.translationY = translation }
            listeners.forEach { it.onOffsetChanged(translation) }
        }

        (view as? AppBarLayout)?.apply {
            addOnOffsetChangedListener(AppBarOffsetListener<AppBarLayout>(listener))
        }

        (view as? NonBouncedAppBarLayout)?.apply {
            a(NonBouncedOffsetListener(listener))
        }
    }

    fun setHeight(height: Int) {
        this.height = height
        updateOffset(context)
    }

    fun configureAppBar(view: View) {
        // Must run before applyOffset, which otherwise sees the default false and treats the
        // device as a phone.
        isTablet = Screen.isTablet(context)
        if (isTablet) {
            (view.layoutParams as CoordinatorLayout.LayoutParams).apply {
                when (view) {
                    is AppBarLayout -> {
                        behavior = BlockingScrollBehaviour()
                    }
                    is NonBouncedAppBarLayout -> {
                        view.setExpandingBlocked(true)
                    }
                }
            }
        } else {
            applyOffset(view, Screen.dp(24))
        }
    }

    fun applyOffset(view: View, toolbarHeight: Int) {
        if (isTablet) return
        // Once the listener is attached, later calls are ignored, including a new toolbarHeight.
        if (listenerAttached) return

        this.toolbarHeight = toolbarHeight

        updateOffset(context)

        views.forEach {
            it?.translationY = -offset
        }

        listeners.forEach {
            it.onOffsetChanged(-offset)
        }

        attachOffsetListener(view)
    }
}
