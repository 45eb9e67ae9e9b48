/*
 * Holds an audio playlist read from the API's JSON or from a Parcel, and writes it to a Parcel in
 * the same field order the Parcel constructor reads. A followed copy nests the playlist it follows
 * in original, which is parsed and parcelled the same way, recursively.
 */
package com.vk.dto.music;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.io.Serializable;

/** A playlist of audio tracks. */
public class Playlist implements Parcelable, Serializable {

    public int id;
    public int ownerId;
    public String title;
    /** The playlist this one follows, for a followed copy; else null. */
    public Playlist original;

    public Playlist() {
    }

    /** A playlist as the API gives it. */
    public Playlist(JSONObject o) {
        id = o.optInt("id");
        ownerId = o.optInt("owner_id");
        title = o.optString("title");
        JSONObject original = o.optJSONObject("original");
        // Recursive: an original that has its own original is read as a chain, and a missing key
        // leaves null.
        this.original = original == null ? null : new Playlist(original);
    }

    protected Playlist(Parcel in) {
        id = in.readInt();
        ownerId = in.readInt();
        title = in.readString();
        // Reads in the order writeToParcel writes: id, ownerId, title, then the nested original,
        // which may be null.
        original = in.readParcelable(Playlist.class.getClassLoader());
    }

    /** The playlist when [ownerId] owns it, else null. */
    public Playlist forOwner(int ownerId) {
        // Gives null rather than a copy when owners differ, e.g. asking for owner 5 of a playlist
        // of owner 7.
        return this.ownerId == ownerId ? this : null;
    }

    public Long playlistId() {
        // Widens the int id to a boxed Long, so the result is never null.
        return (long) id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(ownerId);
        dest.writeString(title);
        dest.writeParcelable(original, flags);
    }

    @Override
    public String toString() {
        return title;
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
