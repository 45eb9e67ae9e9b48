/*
 * A strip of overlapping round photos, and a rounded grey background for restricted videos.
 * PhotoStripView keeps one circle image view per photo; each setter stores its value and lays out
 * every child again, so setters can come in any order. load expects an index below the count last
 * given to setCount.
 */
package com.vk.core.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.vk.core.util.Screen
import com.vk.imageloader.view.VKCircleImageView
import com.vtosters.lite.R

/** A row of round photos, each overlapping the one before by a part of its width. */
class PhotoStripView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var overlap = 0f
    private var photoPadding = 0

    /** The space around each photo. */
    fun setPadding(padding: Int) {
        photoPadding = padding
        layoutPhotos()
    }

    fun setOverlapOffset(offset: Float) {
        overlap = offset
        layoutPhotos()
    }

    fun setCount(count: Int) {
        while (childCount > count) removeViewAt(childCount - 1)
        // Removing from the end keeps the earlier photos and the images they already loaded.
        while (childCount < count) addView(VKCircleImageView(context), LayoutParams(Screen.dp(SIZE_DP), Screen.dp(SIZE_DP)))
        layoutPhotos()
    }

    fun load(index: Int, url: String?) = (getChildAt(index) as VKCircleImageView).load(url)

    private fun layoutPhotos() {
        // Each photo after the first starts size × overlap after the one before: at 64 px and
        // overlap 0.75, marginStart is −16 px, so starts are 48 px apart.
        for (i in 0 until childCount) {
            val photo = getChildAt(i)
            photo.setPadding(photoPadding, photoPadding, photoPadding, photoPadding)
            (photo.layoutParams as LayoutParams).marginStart = if (i == 0) 0 else -(Screen.dp(SIZE_DP) * (1 - overlap)).toInt()
        }
        // The margins were changed in place on the existing params, so a new layout pass must be
        // asked for.
        requestLayout()
    }

    private companion object {
        const val SIZE_DP = 32
    }
}

object VideoRestrictionView {
    /** The picture shown in place of a restricted video's preview, its corners rounded by [radius]. */
    @JvmStatic
    fun createBackground(context: Context, radius: Int): Drawable = GradientDrawable().apply {
        setColor(ContextCompat.getColor(context, R.color.vk_gray_light))
        cornerRadius = radius.toFloat()
    }
}
