package com.vk.dto.music;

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

    public Section() {
    }

    public Section(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    public enum Type {
        audios_list,
        top_audios,
        unknown
    }
}
