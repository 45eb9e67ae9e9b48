package com.vtosters.lite.attachments

import android.os.Parcel
import com.vk.dto.common.Attachment

/** A link attached to a post. */
data class LinkAttachment(val url: String) : Attachment() {

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(url)
}
