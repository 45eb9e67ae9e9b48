package com.vk.music.model;

import com.vk.dto.common.data.UserNotification;
import com.vk.dto.music.MusicTrack;
import com.vk.dto.music.Playlist;
import com.vk.music.common.MusicPlaybackLaunchContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** What MusicModelImpl has read of an owner's music page, kept across a restart through SerializerCache. */
class MusicModelDataContainer implements Serializable {
    String title;
    String subtitle;
    String icon;
    String errorMessage;
    String playlistsNextFrom;
    MusicPlaybackLaunchContext launchContext;
    int ownerId;
    int loadedCount;
    boolean hasMore = true;
    ArrayList<Playlist> playlists;
    List<MusicTrack> tracks;
    List<UserNotification> notifications;

    /** Forgets the loaded pages (the owner, title and launch context stay). */
    void reset() {
        playlists = null;
        playlistsNextFrom = null;
        tracks = null;
        notifications = null;
        errorMessage = null;
        loadedCount = 0;
        hasMore = true;
    }
}
