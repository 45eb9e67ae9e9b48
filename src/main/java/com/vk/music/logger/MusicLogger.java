/*
 * Prefixes every message with "music: " and joins its parts with no separator. For example,
 * debug("loaded ", 3, " tracks") passes "music: loaded 3 tracks" to L.debug.
 */
package com.vk.music.logger;

import android.text.TextUtils;

import com.vk.log.L;

/** The music area's log: the parts of each message joined. */
public final class MusicLogger {

    /**
     * Static use only.
     */
    private MusicLogger() {
    }

    public static void debug(Object... parts) {
        L.debug(message(parts));
    }

    public static void verbose(Object... parts) {
        L.debug(message(parts));
    }

    public static void log(Object... parts) {
        L.log(message(parts));
    }

    public static void error(Throwable error) {
        L.error("music", error);
    }

    private static String message(Object[] parts) {
        return "music: " + TextUtils.join("", parts);
    }
}
