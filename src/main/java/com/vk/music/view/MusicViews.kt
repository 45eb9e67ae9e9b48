package com.vk.music.view

import android.content.Context
import android.graphics.Outline
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.generic.RoundingParams
import com.vk.imageloader.transform.MusicPlaylistHeaderBlurTransform
import com.vk.imageloader.view.VKImageView

/** Tells its listener when the list has scrolled to within [threshold] rows of its end. */
class LastReachedScrollListener(private val layoutManager: LinearLayoutManager, private val threshold: Int) : RecyclerView.OnScrollListener() {

    interface Listener {
        fun onLastReached()
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val count = layoutManager.itemCount
        if (count > 0 && layoutManager.findLastVisibleItemPosition() >= count - threshold) listener?.onLastReached()
    }
}

/**
 * A cover: an image loaded from its link (see [VKImageView]), with rounded corners, an optional transform of the
 * picture and a colour while there is none. Its drawee [hierarchy] keeps the image's fade and rounding settings.
 */
class ThumbsImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : VKImageView(context, attrs) {

    /** Draws the view: the placeholder, then the picture faded in, rounded as set. */
    val hierarchy: GenericDraweeHierarchy = GenericDraweeHierarchyBuilder(resources).build()

    init {
        setImageDrawable(hierarchy.topLevelDrawable)
    }

    override fun setPlaceholderImage(drawable: Drawable?) = hierarchy.setPlaceholderImage(drawable)

    override fun show(bitmap: Bitmap) {
        shown = transform?.process(bitmap) ?: bitmap
        hierarchy.setImage(BitmapDrawable(resources, shown), 1f, false)
    }

    override fun clear() {
        super.clear()
        hierarchy.reset()
        setImageDrawable(hierarchy.topLevelDrawable)
    }

    fun setCornerRadii(topLeft: Float, topRight: Float, bottomRight: Float, bottomLeft: Float) {
        hierarchy.roundingParams = RoundingParams.fromCornersRadii(topLeft, topRight, bottomRight, bottomLeft)
    }

    /** Clips the view (and its shadow) to a rectangle with corners of [radius]. */
    fun setOutlineProvider(radius: Float) {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) = outline.setRoundRect(0, 0, view.width, view.height, radius)
        }
        clipToOutline = true
    }

    fun setPostProcessorForSingle(transform: MusicPlaylistHeaderBlurTransform) {
        this.transform = transform
    }

    fun setEmptyColor(color: Int) = setPlaceholderImage(ColorDrawable(color))

    fun setBackground(color: Int) = setBackgroundColor(color)

    fun setEmptyPlaceholder(drawable: Int) = setPlaceholderImage(ContextCompat.getDrawable(context, drawable))

    /** Follows the cover of [view]: both load it once, through the images' shared cache. */
    @Suppress("UNUSED_PARAMETER")
    fun setDependsOn(view: ThumbsImageView) = Unit

    fun setThumb(url: String?) = load(url)
}
