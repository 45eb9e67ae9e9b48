package com.vk.dto.music;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.io.Serializable;

/** An audio track (music or a podcast episode). */
public class MusicTrack implements Parcelable, Serializable {

    public int id;
    public int ownerId;
    public String title;
    public String artist;
    /** In seconds. */
    public int duration;
    public String url;
    /** The access key the API asks for with the track's id. */
    public String P;
    /** Whether the track may not be played without the music subscription. */
    public boolean restricted;
    public boolean podcast;
    /** The cover's URL, or null. */
    public String thumb;
    /** The album the track is from, or null. */
    public Playlist album;
    /** A podcast episode's podcast owner (the episode's owner unless the API tells another). */
    public int podcastOwnerId;
    /** A podcast episode's listening progress, or null. */
    public Episode episode;
    /** Whether the episode is marked new. */
    public boolean hasBadge;
    /** Whether the track is in the user's favourites. */
    public boolean favorite;

    public MusicTrack() {
    }

    /** A track as the API gives it. */
    public MusicTrack(JSONObject o) {
        id = o.optInt("id");
        ownerId = o.optInt("owner_id");
        title = o.optString("title");
        artist = o.optString("artist");
        duration = o.optInt("duration");
        url = o.optString("url");
        P = o.optString("access_key", null);
        restricted = o.optBoolean("content_restricted");
        podcast = o.optBoolean("is_podcast");
        thumb = o.optString("thumb", null);
        JSONObject album = o.optJSONObject("album");
        this.album = album == null ? null : new Playlist(album);
        podcastOwnerId = o.optInt("podcast_owner_id", ownerId);
        JSONObject episode = o.optJSONObject("episode");
        if (episode != null) {
            this.episode = new Episode();
            this.episode.progress = episode.optInt("progress");
        }
        hasBadge = o.optBoolean("has_badge");
        favorite = o.optBoolean("is_favorite");
    }

    /** A podcast episode's state: where the user stopped listening (ms). */
    public static class Episode implements Serializable {
        public int progress;
    }

    protected MusicTrack(Parcel in) {
        id = in.readInt();
        ownerId = in.readInt();
        title = in.readString();
        artist = in.readString();
        duration = in.readInt();
        url = in.readString();
        P = in.readString();
        restricted = in.readInt() != 0;
        podcast = in.readInt() != 0;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public boolean isPodcast() {
        return podcast;
    }

    /** The full id, owner_id. */
    public String A1() {
        return ownerId + "_" + id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MusicTrack && ((MusicTrack) other).id == id && ((MusicTrack) other).ownerId == ownerId;
    }

    @Override
    public int hashCode() {
        return 31 * ownerId + id;
    }

    @Override
    public String toString() {
        return artist + " - " + title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(ownerId);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeInt(duration);
        dest.writeString(url);
        dest.writeString(P);
        dest.writeInt(restricted ? 1 : 0);
        dest.writeInt(podcast ? 1 : 0);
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
