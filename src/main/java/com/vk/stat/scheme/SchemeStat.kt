package com.vk.stat.scheme

/** The statistics scheme: the screens and items that tracked events name. */
object SchemeStat {

    enum class EventScreen {
        STORY_VIEWER
    }

    /** An item an event is about: its kind and id, and its owner's id where it has one. */
    class EventItem(val type: Type, val id: Int, val ownerId: Int?) {
        enum class Type {
            GROUP
        }
    }
}
