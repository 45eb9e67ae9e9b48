package com.vtosters.lite.data

import com.vk.api.groups.GroupsGet
import com.vk.dto.group.Group
import com.vk.log.L

/** The user's groups, by filter (2: those the user manages), as last read from the API. */
object Groups {

    private val loaded = HashMap<Int, List<Group>>()

    @JvmStatic
    fun load(list: ArrayList<Group>, filter: Int) {
        loaded[filter]?.let { list.addAll(it) }
    }

    /** Reads the groups of [filter] anew. */
    @JvmStatic
    fun reload(filter: Int) {
        GroupsGet(if (filter == 2) "admin" else "").toUiObservable().subscribe({ loaded[filter] = it }, { L.error(it) })
    }
}
