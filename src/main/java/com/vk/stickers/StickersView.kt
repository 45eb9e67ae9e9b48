package com.vk.stickers

import android.app.Activity
import android.widget.FrameLayout

/** The stickers keyboard's panel (the app's sticker packs are not part of it here: it is empty). */
class StickersView(activity: Activity) : FrameLayout(activity)
