/*
 * Wraps a music track as a parcelable attachment. The track alone is written to the parcel and
 * read back to rebuild it.
 */
package com.vtosters.lite.attachments;

import android.os.Parcel;

import com.vk.dto.common.Attachment;
import com.vk.dto.music.MusicTrack;

/** An audio track attached to a post or shared. */
public class AudioAttachment extends Attachment {

    public final MusicTrack track;

    public AudioAttachment(MusicTrack track) {
        this.track = track;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The track is the only content, matching the single read in createFromParcel.
        dest.writeParcelable(track, flags);
    }

    public static final Creator<AudioAttachment> CREATOR = new Creator<AudioAttachment>() {
        @Override
        public AudioAttachment createFromParcel(Parcel in) {
            // The MusicTrack class's loader lets the parcel find that class when unparcelling.
            return new AudioAttachment(in.readParcelable(MusicTrack.class.getClassLoader()));
        }

        @Override
        public AudioAttachment[] newArray(int size) {
            return new AudioAttachment[size];
        }
    };
}
