package com.vk.dto.music;

import android.os.Parcel;
import android.os.Parcelable;

/** A playlist of audio tracks. */
public class Playlist implements Parcelable {

    public Playlist() {
    }

    protected Playlist(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
