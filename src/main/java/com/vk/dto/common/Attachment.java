package com.vk.dto.common;

import android.os.Parcelable;

/** Something attached to a post or a message (a photo, an audio track, a video ...). */
public abstract class Attachment implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
