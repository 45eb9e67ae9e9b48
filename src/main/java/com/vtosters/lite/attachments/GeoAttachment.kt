package com.vtosters.lite.attachments

import android.os.Parcel
import com.vk.dto.common.Attachment

/** The place a post is written at. */
data class GeoAttachment(val latitude: Double, val longitude: Double) : Attachment() {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }
}
