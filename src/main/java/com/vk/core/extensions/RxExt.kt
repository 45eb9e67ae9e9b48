package com.vk.core.extensions

import android.app.ProgressDialog
import android.content.Context
import io.reactivex.Observable
import com.vk.log.L
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Shows a progress dialog over [context] from the subscription until the observable ends, fails
 * or is disposed. Subscribe on the main thread.
 */
@Suppress("DEPRECATION")
fun <T> Observable<T>.wrapProgress(context: Context): Observable<T> = Observable.defer {
    val dialog = ProgressDialog(context).apply { setCancelable(false) }
    doOnSubscribe { dialog.show() }
        .doFinally { AndroidSchedulers.mainThread().scheduleDirect { dialog.dismiss() } }
}

/** Subscribes, the errors only logged. */
fun <T> Observable<T>.subscribeQuietly(): Disposable = subscribe({}, { L.error(it) })
