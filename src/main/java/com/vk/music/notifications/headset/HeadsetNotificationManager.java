package com.vk.music.notifications.headset;

/**
 * The notice that offers the player when headphones are plugged in. There is none here, so the player screen's
 * resume and pause change nothing.
 */
public final class HeadsetNotificationManager {

    private HeadsetNotificationManager() {
    }

    public static void onPlayerResumed() {
    }

    public static void onPlayerPaused() {
    }
}
