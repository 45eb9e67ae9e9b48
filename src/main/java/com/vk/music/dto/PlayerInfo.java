package com.vk.music.dto;

import com.vk.music.common.MusicPlaybackLaunchContext;
import com.vk.music.player.PlayState;
import com.vk.music.player.PlayerTrack;
import com.vk.music.player.TrackInfo;

import java.util.List;

/** What the player screen shows of the player: the track, the play state, the queue, where it started. */
public class PlayerInfo {
    public TrackInfo trackInfo;
    public PlayState playState;
    public List<PlayerTrack> queue;
    public MusicPlaybackLaunchContext launchContext;
}
