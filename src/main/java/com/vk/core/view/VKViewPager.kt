package com.vk.core.view

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/** The app's view pager. */
class VKViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs)
