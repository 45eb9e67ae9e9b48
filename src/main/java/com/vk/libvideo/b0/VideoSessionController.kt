/*
 * Resumes playback when the navigation bar becomes visible again, and reports playback start and
 * stop to an optional tracker. bindView attaches a system UI listener to a weakly held view.
 * Events within 500 ms of the last recorded time are ignored. updateViewVisibility refreshes that
 * time, so visibility changes made through the controller do not trigger a resume. onPlaybackState
 * reports the first start only once per controller, and every stop.
 */
package com.vk.libvideo.b0

import android.os.SystemClock
import android.view.View
import com.vk.extensions.hide
import com.vk.extensions.hideAnimated
import com.vk.extensions.show
import com.vk.libvideo.VideoTracker
import java.lang.ref.WeakReference

class VideoSessionController(private val controls: Controls) {
    var tracker: VideoTracker? = null
    private var lastEventTime = 0L
    private var viewRef = WeakReference<View>(null)
    private var started = false

    fun bindView(view: View?) {
        // Only a different view loses its listener; rebinding the same view just replaces the
        // listener below.
        if (view !== viewRef.get()) {
            // clear previous
            viewRef.get()?.setOnSystemUiVisibilityChangeListener(null)
        }
        lastEventTime = SystemClock.elapsedRealtime()
        viewRef = WeakReference(view)
        if (view != null) {
            // Listen for system UI visibility changes
            view.setOnSystemUiVisibilityChangeListener { visibility ->
                if (SystemClock.elapsedRealtime() < lastEventTime + FULLSCREEN_NOTIFY_INTERVAL) return@setOnSystemUiVisibilityChangeListener
                lastEventTime = SystemClock.elapsedRealtime()
                val navigationVisible = (visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
                // The resume is posted to the view's queue and happens only if the video is
                // playable and not paused.
                if (navigationVisible) view.post {
                    if (controls.isPlayable()) {
                        if (!controls.isPaused()) {
                            controls.setPlaying(true)
                            controls.resume()
                        }
                    }
                }
            }
        }
    }

    fun updateViewVisibility(view: View?, visible: Boolean, animate: Boolean) {
        // Ignore system UI visibility changes for a short while
        lastEventTime = SystemClock.elapsedRealtime()
        if (view != null) {
            if (visible) {
                show(view)
            } else if (animate) {
                hideAnimated(view)
            } else {
                hide(view)
            }
        }
    }

    fun updateVisibility(visible: Boolean, animate: Boolean) {
        updateViewVisibility(viewRef.get(), visible, animate)
    }

    fun onPlaybackState(playing: Boolean) {
        tracker?.let {
            if (playing) {
                // started is never reset, so a second play after a stop does not report a start
                // again; a null tracker leaves started false.
                if (!started) {
                    started = true
                    it.onPlaybackStarted()
                }
            } else {
                it.onPlaybackStopped()
            }
        }
    }

    interface Controls {
        fun isPaused(): Boolean
        fun setPlaying(playing: Boolean)
        fun isPlayable(): Boolean
        fun resume()
    }

    companion object {
        /**
         * Milliseconds, compared against SystemClock.elapsedRealtime().
         */
        private val FULLSCREEN_NOTIFY_INTERVAL = 500L
    }
}
