package com.vk.libvideo.live.views.chat;

import com.vk.dto.common.VideoFile;
import com.vk.dto.group.Group;
import com.vk.dto.live.LiveEventModel;
import com.vk.dto.user.UserProfile;

/** A live video's chat: the lines its events make ([own]: sent by this user). */
public interface ChatContract {
    void addEvent(LiveEventModel event);

    void addEventWithOwner(LiveEventModel event, Group group, UserProfile profile);

    void addEventWithVideo(LiveEventModel event, Group group, UserProfile profile, VideoFile video);

    void addComment(LiveEventModel event, boolean own);

    void addNotice(LiveEventModel event, boolean own);

    void addInfoEvent(LiveEventModel event, boolean own);
}
