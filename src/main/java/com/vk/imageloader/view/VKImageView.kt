/*
 * Shows a picture fetched by link. [load] first shows the placeholder, then takes the bitmap from
 * a memory cache shared by every instance, or downloads and decodes it on the io scheduler, caches
 * it and shows it on the main thread. The cache keeps the decoded bitmap as downloaded, and
 * [transform] is applied each time it is shown, so one cached picture can show with different
 * transforms. [clear] drops the pending download and goes back to the placeholder. The circle
 * subclass only clips the view's outline to an oval.
 */
package com.vk.imageloader.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.LruCache
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView
import com.vk.imageloader.transform.MusicPlaylistHeaderBlurTransform
import com.vk.log.L
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request

/** An image loaded from a link off the main thread (kept in a shared memory cache); the placeholder shows until then. */
open class VKImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    /** Applied to each picture before it shows. */
    var transform: MusicPlaylistHeaderBlurTransform? = null
    private var placeholder: Drawable? = null
    /**
     * The pending download. Disposing it keeps a late result from showing after [clear] or a newer
     * [load].
     */
    private var loading: Disposable? = null

    open fun setPlaceholderImage(drawable: Drawable?) {
        placeholder = drawable
        // The new placeholder shows at once only while no loaded picture shows; otherwise it waits
        // for the next [clear].
        if (shown == null) setImageDrawable(drawable)
    }

    /** The picture loaded, or null while the placeholder shows. */
    protected var shown: Bitmap? = null

    open fun load(url: String?) {
        // Clearing first means a null or empty link leaves the placeholder showing and cancels any
        // earlier download.
        clear()
        if (url.isNullOrEmpty()) return
        val cached = cache.get(url)
        if (cached != null) {
            show(cached)
            return
        }
        loading = Observable.fromCallable {
            client.newCall(Request.Builder().url(url).build()).execute().use { BitmapFactory.decodeStream(it.body()!!.byteStream()) }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            loading = null
            cache.put(url, it)
            show(it)
        }, { L.error("Can't load $url", it) })
    }

    protected open fun show(bitmap: Bitmap) {
        shown = transform?.process(bitmap) ?: bitmap
        setImageBitmap(shown)
    }

    open fun clear() {
        loading?.dispose()
        loading = null
        shown = null
        setImageDrawable(placeholder)
    }

    private companion object {
        val client = OkHttpClient()
        /**
         * LruCache counts entries here, so it keeps the 32 most recently used bitmaps across all
         * views, keyed by link.
         */
        val cache = LruCache<String, Bitmap>(32)
    }
}

/** An image clipped to a circle. */
class VKCircleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : VKImageView(context, attrs) {
    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) = outline.setOval(0, 0, view.width, view.height)
        }
        clipToOutline = true
    }
}
