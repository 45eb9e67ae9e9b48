/*
 * Builds an empty vertical list inside a scroll view, then adds one button per video, labeled with
 * its title, once the server's list arrives. A click passes the video and the source "videos" to
 * the video bridge. A failed load shows the API's error text as a toast. The subscription is kept
 * so that onDestroyView can dispose of it.
 */
package com.vk.libvideo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import com.vk.api.base.ApiUtils
import com.vk.api.video.VideoGet
import com.vk.bridges.VideoBridge
import com.vk.core.fragments.FragmentImpl
import com.vk.core.util.ToastUtils
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

/** The videos the server lists for the account; each opens in the video screen. */
class VideosFragment : FragmentImpl() {

    private var request: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(requireContext())
        list.orientation = LinearLayout.VERTICAL
        request = VideoGet().toUiObservable().subscribe(Consumer { videos ->
            for (video in videos) {
                list.addView(Button(requireContext()).apply {
                    text = video.title
                    setOnClickListener { VideoBridge.get().openVideo(requireActivity(), video, "videos") }
                })
            }
        }, Consumer { ToastUtils.showToast(ApiUtils.getErrorMessage(requireContext(), it)) })
        return ScrollView(requireContext()).apply { addView(list) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing keeps a late result from adding buttons to a view that is gone.
        request?.dispose()
    }
}
