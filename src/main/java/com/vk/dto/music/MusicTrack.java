package com.vk.dto.music;

import android.os.Parcel;
import android.os.Parcelable;

/** An audio track (music or a podcast episode). */
public class MusicTrack implements Parcelable {

    public MusicTrack() {
    }

    protected MusicTrack(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MusicTrack> CREATOR = new Creator<MusicTrack>() {
        @Override
        public MusicTrack createFromParcel(Parcel in) {
            return new MusicTrack(in);
        }

        @Override
        public MusicTrack[] newArray(int size) {
            return new MusicTrack[size];
        }
    };
}
