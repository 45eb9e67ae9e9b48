/*
 * Wraps a lambda so it can be used as NonBouncedAppBarLayout.c, forwarding each integer passed to
 * a unchanged.
 */
package com.vk.music.artists

import com.google.android.material.appbar.NonBouncedAppBarLayout

class NonBouncedOffsetListener (
    private val callback: (offset: Int) -> Unit
) : NonBouncedAppBarLayout.c {

    override fun a(
        appBarLayout: NonBouncedAppBarLayout,
        i: Int
    ) {
        callback(i)
    }
}
