package com.vk.music.model;

import com.vk.dto.music.MusicTrack;
import com.vk.dto.music.Section;

import java.io.Serializable;
import java.util.List;

/** What MusicModelCatalogBlock has read of its section, kept across a restart through SerializerCache. */
class MusicModelCatalogBlockDataContainer implements Serializable {
    Section section;
    String title;
    String nextFrom;
    List<MusicTrack> tracks;

    /** Forgets the loaded pages; the section stays. */
    void reset() {
        nextFrom = null;
        tracks = null;
    }
}
