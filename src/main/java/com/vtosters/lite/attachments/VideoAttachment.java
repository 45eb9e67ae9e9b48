package com.vtosters.lite.attachments;

import android.os.Parcel;

import com.vk.dto.common.Attachment;
import com.vk.dto.common.VideoFile;

import shared.models.fave.items.Favable;

/** A video attached to a post. */
public class VideoAttachment extends Attachment implements Favable {

    public final VideoFile video;

    public VideoAttachment(VideoFile video) {
        this.video = video;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(video, flags);
    }

    public static final Creator<VideoAttachment> CREATOR = new Creator<VideoAttachment>() {
        @Override
        public VideoAttachment createFromParcel(Parcel in) {
            return new VideoAttachment(in.readParcelable(VideoFile.class.getClassLoader()));
        }

        @Override
        public VideoAttachment[] newArray(int size) {
            return new VideoAttachment[size];
        }
    };
}
