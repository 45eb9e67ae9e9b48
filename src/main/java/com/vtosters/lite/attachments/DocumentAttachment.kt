/*
 * A document attachment that writes its document's owner id, id and title to a parcel, in that
 * order.
 */
package com.vtosters.lite.attachments

import android.os.Parcel
import com.vk.api.base.Document
import com.vk.dto.common.Attachment

/** A document attached to a post. */
data class DocumentAttachment(val document: Document) : Attachment() {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(document.ownerId)
        dest.writeInt(document.id)
        dest.writeString(document.title)
    }
}
