package com.vtosters.lite.attachments

import android.os.Parcel
import com.vk.dto.common.Attachment

/** A photo of [ownerId] attached to a post. */
data class PhotoAttachment(val ownerId: Int, val id: Int, val accessKey: String?) : Attachment() {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(ownerId)
        dest.writeInt(id)
        dest.writeString(accessKey)
    }
}
