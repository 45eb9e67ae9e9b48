package com.vk.im.engine.models

import android.util.SparseArray

/** A value read by the engine; an expired one is to be read from the server again. */
class EntityValue<T>(val value: T?, val isExpired: Boolean = false)

/** Values by id; an id not read at all is missing. */
class EntityIntMap<T>(private val values: SparseArray<EntityValue<T>> = SparseArray()) {
    fun put(id: Int, value: EntityValue<T>) = values.put(id, value)

    fun isMissing(id: Int): Boolean = values[id] == null

    /** The value of [id]; an empty one when missing. */
    fun getValue(id: Int): EntityValue<T> = values[id] ?: EntityValue(null)
}
