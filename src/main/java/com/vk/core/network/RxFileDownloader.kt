package com.vk.core.network

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * Downloads a URL into a file with okhttp3, off the calling thread. Disposing cancels the call; a failed or
 * cancelled download leaves no file.
 */
object RxFileDownloader {

    /** The file written and the HTTP status code of the answer whose body it holds. */
    class DownloadResult(val file: File, val responseCode: Int)

    private val client = OkHttpClient()

    fun download(url: String, file: File): Observable<DownloadResult> =
        Observable.create<DownloadResult> { emitter ->
            val call = client.newCall(Request.Builder().url(url).build())
            emitter.setCancellable(call::cancel)
            try {
                val code = call.execute().use { response ->
                    file.outputStream().use { out -> response.body()!!.byteStream().copyTo(out) }
                    response.code()
                }
                if (emitter.isDisposed) {
                    file.delete()
                } else {
                    emitter.onNext(DownloadResult(file, code))
                    emitter.onComplete()
                }
            } catch (e: Exception) {
                file.delete()
                emitter.tryOnError(e)
            }
        }.subscribeOn(Schedulers.io())
}
