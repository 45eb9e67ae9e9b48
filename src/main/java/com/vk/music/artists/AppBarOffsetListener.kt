/*
 * Adapts a lambda into an AppBarLayout offset listener, passing each vertical offset the app bar
 * reports straight to the callback.
 */
package com.vk.music.artists

import com.google.android.material.appbar.AppBarLayout

class AppBarOffsetListener<T : AppBarLayout> (
    private val callback: (offset: Int) -> Unit
) : AppBarLayout.BaseOnOffsetChangedListener<AppBarLayout>   {

    override fun onOffsetChanged(appBarLayout: AppBarLayout, offset: Int) {
        callback(offset)
    }
}
