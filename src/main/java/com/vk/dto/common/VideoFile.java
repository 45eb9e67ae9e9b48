package com.vk.dto.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.vk.dto.actionlinks.ActionLink;

import java.io.Serializable;

/** A video: whose it is, its id and title, and whether the user may edit it. */
public class VideoFile implements Parcelable, Serializable {

    public int ownerId;
    public int videoId;
    public String title;
    public boolean canEdit;
    // The player's data, as video.get gives it (not parcelled).
    public String ownerName;
    public boolean live;
    public int duration;
    public int width;
    public int height;
    /** The video's files by quality (the picture height). */
    public transient SparseArray<String> files = new SparseArray<>();
    /** The subtitles' labels, by track. */
    public String[] subtitles = new String[0];
    public String defaultSubtitle;
    public transient ActionLink actionLink;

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
