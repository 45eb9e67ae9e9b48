package com.vk.stickers

import android.app.Activity
import android.widget.FrameLayout

/** The stickers keyboard's panel, empty. */
class StickersView(activity: Activity) : FrameLayout(activity)
