package com.vk.metrics.eventtracking

/** An event to track, and how often it is tracked ([LogType]). */
class Event(val name: String, val logType: LogType) {

    enum class LogType {
        /** Once for each app version. */
        VERSION,
        /** Once for each session (each start of the tracker). */
        SESSION,
        /** Once a day. */
        DAY,
        /** Once ever. */
        ONCE,
        /** Every time. */
        ALWAYS
    }
}
