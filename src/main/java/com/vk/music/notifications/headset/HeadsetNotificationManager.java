package com.vk.music.notifications.headset;

/**
 * The notice that offers the player when headphones are plugged in. There is none here, so the player screen's
 * resume (b()) and pause (h()) change nothing.
 */
public final class HeadsetNotificationManager {

    private HeadsetNotificationManager() {
    }

    public static void b() {
    }

    public static void h() {
    }
}
