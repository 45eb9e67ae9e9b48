package com.vk.im.ui.stickers

import android.content.res.Resources
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.vk.api.base.ApiRequest
import com.vk.dto.stickers.StickerStockItem
import com.vk.im.engine.models.Sticker
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.net.URL

/**
 * Loads stickers' animations: the animation a sticker lacks from its pack (the store's
 * `store.getStockItemByStickerId(sticker_id)`), then the Lottie file, fetched from the address [callback] gives.
 */
object StickersAnimationLoaderBridge {
    fun loadStickerAnimation(sticker: Sticker, callback: (String) -> String): Observable<Sticker> = when {
        sticker.animation?.isValid() == true -> Observable.just(sticker)
        else -> object : ApiRequest<StickerStockItem>("store.getStockItemByStickerId") {
            override fun parse(answer: JSONObject) = StickerStockItem.parse(answer.getJSONObject("response"))
        }.param("sticker_id", sticker.id).toObservable().doOnNext(StickerStockConsumer(callback)).map(StickerAnimationMapper(sticker))
    }

    /** The sticker's animation (a valid one) as a Lottie composition; the error of a load disposed meanwhile is dropped. */
    fun loadComposition(sticker: Sticker, resources: Resources, callback: (String) -> String): Observable<LottieComposition> =
        Single.create<LottieComposition> { e ->
            try {
                val url = callback(sticker.animation!!.url!!)
                val result = LottieCompositionFactory.fromJsonStringSync(URL(url).readText(), url)
                e.onSuccess(result.value ?: throw result.exception ?: IllegalStateException(url))
            } catch (t: Throwable) {
                e.tryOnError(t)
            }
        }.subscribeOn(Schedulers.io()).toObservable()
}

/** The animation loader the sticker parts use: [callback] turns an animation's address into the one fetched. */
class StickerAnimationLoader(private val callback: (String) -> String = { it }) {
    /** Loads [sticker]'s animation, handing a sticker that got its animation to [onUpdate] first. */
    fun load(sticker: Sticker, resources: Resources, onUpdate: (Sticker) -> Unit): Observable<LottieComposition> =
        StickersAnimationLoaderBridge.loadStickerAnimation(sticker, callback).observeOn(AndroidSchedulers.mainThread()).flatMap {
            if (it != sticker) onUpdate(it)
            Observable.wrap(StickerAnimationSource(it, callback, resources))
        }
}
