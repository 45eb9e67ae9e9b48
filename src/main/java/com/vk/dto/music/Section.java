package com.vk.dto.music;

import com.vk.dto.common.VideoFile;

import java.io.Serializable;
import java.util.List;

/** A section of the music catalogue: a block of tracks, read by pages from its cursor. */
public class Section implements Serializable {

    public String id;
    public Type type;
    public String title;
    /** Where the section comes from, for the playback statistics. */
    public String source;
    /** The cursor of the next page; null at the end. */
    public String nextFrom;
    public List<MusicTrack> tracks;
    public String subtitle;
    /** Where the section was opened from (the launch context's referrer). */
    public String ref;
    /** In a flattened track list (fake_audio), the index of this row's track in tracks. */
    public int trackIndex;
    public List<VideoFile> videos;

    public Section() {
    }

    public Section(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    /** A section as the catalog gives it, or a row of a flattened track list (fake_audio_header, fake_audio). */
    public Section(String id, Type type, String title, String subtitle, String ref, int count, String url, List<MusicTrack> audios,
                   String thumb, String button, String nextFrom, List<VideoFile> videos, String layout, int trackIndex, String source) {
        this(id, type);
        this.title = title;
        this.subtitle = subtitle;
        this.ref = ref;
        this.tracks = audios;
        this.nextFrom = nextFrom;
        this.videos = videos;
        this.trackIndex = trackIndex;
        this.source = source;
    }

    /** The section's tracks (tracks). */
    public List<MusicTrack> getAudios() {
        return tracks;
    }

    public enum Type {
        audios_list,
        top_audios,
        audios_special,
        artist,
        suggestions_smart,
        videos,
        fake_audio_header,
        fake_audio,
        unknown
    }
}
