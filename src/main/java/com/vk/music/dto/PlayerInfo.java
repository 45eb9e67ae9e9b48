package com.vk.music.dto;

import com.vk.music.common.MusicPlaybackLaunchContext;
import com.vk.music.player.PlayState;
import com.vk.music.player.PlayerTrack;
import com.vk.music.player.TrackInfo;

import java.util.List;

/** What the player screen shows of the player: the track (a), the play state (b), the queue (c), where it started (d). */
public class PlayerInfo {
    public TrackInfo a;
    public PlayState b;
    public List<PlayerTrack> c;
    public MusicPlaybackLaunchContext d;
}
