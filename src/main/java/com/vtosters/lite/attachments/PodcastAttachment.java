/*
 * Wraps a podcast episode as a parcelable attachment marked Favable. The episode's owner id, track
 * id, access key and title are written in that order. They are read back in the same order to
 * build a new Episode and rebuild the attachment.
 */
package com.vtosters.lite.attachments;

import android.os.Parcel;

import com.vk.dto.common.Attachment;

import shared.models.fave.items.Favable;

/** A podcast episode attached to a post. */
public class PodcastAttachment extends Attachment implements Favable {

    private final Episode episode;

    public PodcastAttachment(Episode episode) {
        this.episode = episode;
    }

    public Episode getEpisode() {
        return episode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel, which reads an int, an int, a string and a
        // string. Swapping any two writes would put values into the wrong fields.
        dest.writeInt(episode.ownerId);
        dest.writeInt(episode.trackId);
        dest.writeString(episode.accessKey);
        dest.writeString(episode.title);
    }

    public static final Creator<PodcastAttachment> CREATOR = new Creator<PodcastAttachment>() {
        @Override
        public PodcastAttachment createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so the reads happen in the order
            // the values were written.
            return new PodcastAttachment(new Episode(in.readInt(), in.readInt(), in.readString(), in.readString()));
        }

        @Override
        public PodcastAttachment[] newArray(int size) {
            return new PodcastAttachment[size];
        }
    };

    /** An episode: whose podcast it is, its track id, and the key that opens a private one. */
    public static class Episode {
        public final int ownerId;
        public final int trackId;
        /**
         * The access key may be null; Parcel's writeString and readString carry a null through
         * unchanged.
         */
        public final String accessKey;
        public final String title;

        public Episode(int ownerId, int trackId, String accessKey, String title) {
            this.ownerId = ownerId;
            this.trackId = trackId;
            this.accessKey = accessKey;
            this.title = title;
        }
    }
}
