/*
 * Ignores whatever value arrives and runs the stored callback once for each item.
 */
package com.vk.ml

import io.reactivex.functions.Consumer

internal class CompletionConsumer internal constructor(private val callback: () -> Unit) : Consumer<Any> {

    override fun accept(o: Any) {
        callback.invoke()
    }
}
