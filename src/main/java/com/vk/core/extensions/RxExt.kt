package com.vk.core.extensions

import android.app.ProgressDialog
import android.content.Context
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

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
