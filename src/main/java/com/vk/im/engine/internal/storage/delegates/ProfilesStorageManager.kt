package com.vk.im.engine.internal.storage.delegates

import android.util.SparseArray
import com.vk.im.engine.internal.storage.StorageEnvironmentImpl
import com.vk.im.engine.internal.storage.flag
import com.vk.im.engine.models.Profile
import com.vk.im.engine.utils.collection.IntCollection

/** Profiles of one type in their [table]: id, name, flag, online state, last seen and the time they were synced. */
abstract class ProfilesStorageManager<T : Profile>(
    private val env: StorageEnvironmentImpl,
    private val table: String,
    private val flagged: (T) -> Boolean,
    private val create: (Int, String, Boolean, Boolean, Long) -> T
) {
    /** Stores [profiles]; with [insertNew] false only the profiles already stored are updated. */
    fun put(profiles: SparseArray<T>, syncTime: Long, insertNew: Boolean = true) {
        for (i in 0 until profiles.size()) {
            val p = profiles.valueAt(i)
            val args = arrayOf<Any?>(p.name(), flag(flagged(p)), syncTime, flag(p.online), p.lastSeen, p.id)
            if (insertNew) {
                env.exec("INSERT OR REPLACE INTO $table(name, flagged, sync_time, online, last_seen, id) VALUES(?, ?, ?, ?, ?, ?)", *args)
            } else {
                env.exec("UPDATE $table SET name = ?, flagged = ?, sync_time = ?, online = ?, last_seen = ? WHERE id = ?", *args)
            }
        }
    }

    /** The stored profiles among [ids]. */
    fun get(ids: IntCollection): SparseArray<T> {
        val result = SparseArray<T>()
        ids.forEach { id ->
            env.query("SELECT name, flagged, online, last_seen FROM $table WHERE id = ?", id) {
                create(id, it.getString(0), it.getInt(1) != 0, it.getInt(2) != 0, it.getLong(3))
            }
                    .firstOrNull()?.let { result.put(id, it) }
        }
        return result
    }
}
