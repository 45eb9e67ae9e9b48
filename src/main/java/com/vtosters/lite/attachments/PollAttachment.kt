package com.vtosters.lite.attachments

import android.os.Parcel
import com.vk.dto.common.Attachment

/** A poll of [ownerId] attached to a post. */
data class PollAttachment(val ownerId: Int, val id: Int, val question: String) : Attachment() {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(ownerId)
        dest.writeInt(id)
        dest.writeString(question)
    }
}
