/*
 * Removes the given video's action link through VideoBridge when the button this listener is
 * attached to is clicked, whatever the button index.
 */
package com.vk.libvideo.bottomsheet

import android.content.Context
import android.content.DialogInterface
import com.vk.bridges.VideoBridge
import com.vk.dto.common.VideoFile

internal class RemoveConfirmListener(private val context: Context, private val file: VideoFile) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        VideoBridge.get().removeActionLink(context, file)
    }
}
