package com.vk.music.notifications.headset;

/**
 * The notice that offers the player when headphones are plugged in. It is not for the time the player screen is open,
 * between b() (the screen resumed) and h() (paused).
 */
public final class HeadsetNotificationManager {

    private static boolean playerShown;

    private HeadsetNotificationManager() {
    }

    public static void b() {
        playerShown = true;
    }

    public static void h() {
        playerShown = false;
    }
}
