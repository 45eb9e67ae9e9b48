package com.vk.extensions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/** Inflates [layout] with this group as its parent, attached to it when [attach]. */
fun ViewGroup.inflate(@LayoutRes layout: Int, attach: Boolean): View =
    LayoutInflater.from(context).inflate(layout, this, attach)
