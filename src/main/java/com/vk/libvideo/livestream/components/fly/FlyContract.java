package com.vk.libvideo.livestream.components.fly;

/** Shows the stickers and reactions that fly over a live video. */
public interface FlyContract {
    void addSticker(int userId, String url, int stickerId, long time, boolean own);

    void addReaction(int userId, long time, boolean own);

    void clear();
}
