package com.vk.instantjobs.defaults.serializers

import com.vk.instantjobs.InstantJob
import com.vk.instantjobs.InstantJobSerializer
import java.util.concurrent.ConcurrentHashMap

/** The serializer of each job class, by the class name that the job database keeps. */
class DefaultSerializersProvider {

    private val serializers = ConcurrentHashMap<String, InstantJobSerializer<*>>()

    fun <T : InstantJob> register(type: Class<T>, serializer: InstantJobSerializer<T>) {
        serializers[type.name] = serializer
    }

    @Suppress("UNCHECKED_CAST")
    fun get(type: String): InstantJobSerializer<InstantJob>? = serializers[type] as InstantJobSerializer<InstantJob>?
}
