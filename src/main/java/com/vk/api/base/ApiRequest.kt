package com.vk.api.base

import android.net.Uri
import android.preference.PreferenceManager
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.core.util.AppContextHolder
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException

/**
 * The base of the app's API requests: it sends [method] and its parameters with okhttp3 to the API host that the
 * setting [HOST_SETTING] names (`<host>/method/<method>`, a form POST), and hands the JSON answer to [parse]. An
 * answer holding `error` fails with a [VKApiExecutionException] of its code and message.
 */
abstract class ApiRequest<T>(private val method: String) {

    private val params = LinkedHashMap<String, String>()
    private var callback: ApiCallback<T>? = null

    fun param(name: String, value: String): ApiRequest<T> {
        params[name] = value
        return this
    }

    fun param(name: String, value: Int): ApiRequest<T> = param(name, value.toString())

    /** Adds each parameter of the query string [query] (`a=1&b=2`, a leading `?` allowed). */
    fun withParams(query: String): ApiRequest<T> {
        val uri = Uri.parse(if (query.startsWith("?")) query else "?$query")
        uri.queryParameterNames.forEach { name -> param(name, uri.getQueryParameter(name).orEmpty()) }
        return this
    }

    /** Sets the callback that [execute] hands the result to. */
    fun withCallback(callback: ApiCallback<T>): ApiRequest<T> {
        this.callback = callback
        return this
    }

    /** Runs the request; the callback gets the result or the error (a failure of another kind as code -1). */
    fun execute(): Disposable = toUiObservable().subscribe(Consumer { callback?.onSuccess(it) }, Consumer { e ->
        callback?.onError(e as? VKApiExecutionException ?: VKApiExecutionException(-1, e.message, e))
    })

    /** Turns the whole JSON answer (`{"response": ...}`) into the request's result. */
    protected abstract fun parse(answer: JSONObject): T

    /** Runs the request on the IO scheduler, against the host set when this is called. */
    fun toObservable(): Observable<T> {
        val host = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.context).getString(HOST_SETTING, null)
        return Observable.create<T> { e ->
            try {
                e.onNext(execute(host ?: throw IOException("No API host set ($HOST_SETTING)"))!!)
                e.onComplete()
            } catch (t: Throwable) {
                e.tryOnError(t)
            }
        }.subscribeOn(Schedulers.io())
    }

    /** [toObservable], its result and error delivered on the main thread. */
    fun toUiObservable(): Observable<T> = toObservable().observeOn(AndroidSchedulers.mainThread())

    private fun execute(host: String): T {
        val body = FormBody.Builder()
        params.forEach { (name, value) -> body.add(name, value) }
        val request = Request.Builder().url("$host/method/$method").post(body.build()).build()
        val text = client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("$method: HTTP ${response.code()}")
            }
            response.body()!!.string()
        }
        val answer = JSONObject(text)
        answer.optJSONObject("error")?.let {
            throw VKApiExecutionException(it.optInt("error_code"), it.optString("error_msg"))
        }
        return parse(answer)
    }

    companion object {
        /** The setting that names the API host, as `http://host:port`. */
        const val HOST_SETTING = "api_host"

        private val client = OkHttpClient()
    }
}
