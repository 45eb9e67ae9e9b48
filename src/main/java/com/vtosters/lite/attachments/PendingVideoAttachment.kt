package com.vtosters.lite.attachments

import android.os.Parcel
import com.vk.dto.common.Attachment

/** A video of the device (its path or address), to be uploaded with the post. */
data class PendingVideoAttachment(val path: String) : Attachment() {

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(path)
}
