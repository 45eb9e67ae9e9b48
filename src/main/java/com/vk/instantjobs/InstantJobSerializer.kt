package com.vk.instantjobs

/** Writes a job of one class to the text kept in the job database, and reads it back. */
interface InstantJobSerializer<T : InstantJob> {

    fun serialize(job: T): String

    fun deserialize(data: String): T
}
