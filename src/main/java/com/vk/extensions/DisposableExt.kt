/*
 * Ties a subscription's lifetime to a fragment's lifecycle through an observer.
 */
package com.vk.extensions

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import io.reactivex.disposables.Disposable

/** Disposes this when [fragment] is destroyed. */
fun Disposable.bindTo(fragment: Fragment) {
    // The observer disposes on ON_DESTROY and is never removed.
    fragment.lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) dispose()
    })
}
