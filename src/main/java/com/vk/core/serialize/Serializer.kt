package com.vk.core.serialize

/** Writes objects that can be restored by their Creator. */
class Serializer {
    abstract class Creator<T> {
        abstract fun createFromSerializer(serializer: Serializer): T
        abstract fun newArray(size: Int): Array<T?>
    }
}
