package com.vk.libvideo.live.views.write;

/** The field for writing to a live video's chat. */
public interface WriteContract {
}
