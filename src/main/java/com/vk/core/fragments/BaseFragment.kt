package com.vk.core.fragments

import android.content.Intent
import android.os.Handler
import android.os.Looper
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * A screen that may end with a result for the screen that opened it. It runs delayed work and keeps subscriptions
 * until it is destroyed, knows whether it is paused, hears when it stops showing ([onInvisible]) and may take the
 * back press ([canGoBackInternal]).
 */
open class BaseFragment : FragmentImpl() {

    private val handler = Handler(Looper.getMainLooper())
    private val disposables = CompositeDisposable()
    private var paused = true

    /** Ends the screen with [resultCode] and [data] as its result. */
    fun setResult(resultCode: Int, data: Intent?) {
        activity?.setResult(resultCode, data)
        finish()
    }

    fun isPaused(): Boolean = paused

    /** Runs [block] after [delayMs], unless the screen is destroyed first. */
    fun runDelayed(block: () -> Unit, delayMs: Long) {
        handler.postDelayed(block, delayMs)
    }

    fun disposeOnDestroy(disposable: Disposable) {
        disposables.add(disposable)
    }

    /** The screen stops showing (it pauses). */
    open fun onInvisible() {
    }

    /** Whether the screen used the back press itself. */
    open fun canGoBackInternal(): Boolean = false

    override fun onResume() {
        super.onResume()
        paused = false
    }

    override fun onPause() {
        paused = true
        onInvisible()
        super.onPause()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        disposables.dispose()
        super.onDestroy()
    }
}
