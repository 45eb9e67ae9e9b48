package com.vk.dto.video;

import com.vk.dto.common.VideoFile;
import com.vk.dto.group.Group;
import com.vk.dto.user.UserProfile;

/** A video with its owner: a community (group) or a user (profile). */
public class VideoOwner {

    public final int ownerId;
    public final int videoId;
    public final VideoFile video;
    public Group group;
    public UserProfile profile;

    public VideoOwner(VideoFile video) {
        this.video = video;
        ownerId = video.ownerId;
        videoId = video.videoId;
    }

    /** The key of a video, "owner_video". */
    public static String createKey(int ownerId, int videoId) {
        return ownerId + "_" + videoId;
    }
}
