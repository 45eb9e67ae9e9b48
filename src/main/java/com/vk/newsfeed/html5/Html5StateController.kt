package com.vk.newsfeed.html5

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.vk.dto.newsfeed.entries.Html5Entry
import com.vk.libvideo.autoplay.AutoPlayProvider
import com.vk.newsfeed.holders.Html5Holder
import java.lang.ref.WeakReference

/** Runs a list's html5 blocks: shows each its web view from the pool, and pauses and resumes them with the screen. */
class Html5StateController(private val activity: Activity, private val provider: AutoPlayProvider, private val pool: Html5ViewPool) :
    RecyclerView.OnScrollListener() {

    private val holders = ArrayList<WeakReference<Html5Holder>>()

    fun addHolder(holder: WeakReference<Html5Holder>) {
        holders.add(holder)
    }

    fun bind(holder: Html5Holder, entry: Html5Entry) = holder.show(pool.get(entry))

    fun pause() = onPause()

    /** Stops the blocks while a video of the list plays. */
    fun pauseAutoPlay() = onPause()

    fun onPause() = holders.forEach { it.get()?.webView?.onPause() }

    fun onResume() {
        if (!activity.isFinishing) holders.forEach { it.get()?.webView?.onResume() }
    }

    fun onDestroyView() = holders.clear()

    fun onDestroy() = pool.clear()
}
