package com.vtosters.lite.attachments

import android.os.Parcel
import com.vk.dto.common.Attachment

/** A file of the device (its path or address) named [title], to be uploaded with the post as a document. */
data class PendingDocumentAttachment(val path: String, val title: String) : Attachment() {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeString(title)
    }
}
