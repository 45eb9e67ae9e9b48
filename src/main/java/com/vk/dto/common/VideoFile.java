package com.vk.dto.common;

import android.os.Parcel;
import android.os.Parcelable;

/** A video: whose it is, its id and title, and whether the user may edit it. */
public class VideoFile implements Parcelable {

    public int ownerId;
    public int videoId;
    public String title;
    public boolean canEdit;

    public VideoFile() {
    }

    protected VideoFile(Parcel in) {
        ownerId = in.readInt();
        videoId = in.readInt();
        title = in.readString();
        canEdit = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ownerId);
        dest.writeInt(videoId);
        dest.writeString(title);
        dest.writeInt(canEdit ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoFile> CREATOR = new Creator<VideoFile>() {
        @Override
        public VideoFile createFromParcel(Parcel in) {
            return new VideoFile(in);
        }

        @Override
        public VideoFile[] newArray(int size) {
            return new VideoFile[size];
        }
    };
}
