package com.vtosters.lite.attachments

import android.os.Parcel
import com.vk.dto.common.Attachment

/** An event (the community [id]) attached to a post. */
data class EventAttachment(val id: Int, val title: String) : Attachment() {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(title)
    }
}
