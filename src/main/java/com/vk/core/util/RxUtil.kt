package com.vk.core.util

import com.vk.log.L
import io.reactivex.functions.Consumer

object RxUtil {

    /** An Rx error consumer that only logs the error. */
    fun errorConsumer(): Consumer<Throwable> = Consumer { L.error(it) }
}
