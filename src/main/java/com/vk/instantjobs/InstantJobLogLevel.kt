package com.vk.instantjobs

/** The lowest level that is logged; NONE logs nothing. */
enum class InstantJobLogLevel {
    DEBUG,
    ERROR,
    NONE
}
