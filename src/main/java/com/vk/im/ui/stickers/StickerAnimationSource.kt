/*
 * Emits the Lottie composition for a sticker in two steps through StickersAnimationLoaderBridge.
 * First the sticker with its animation is loaded. Then the composition is loaded from that sticker
 * and subscribed straight to the observer. The callback and resources are passed to the bridge
 * unchanged in both steps.
 */
package com.vk.im.ui.stickers

import android.content.res.Resources
import com.airbnb.lottie.LottieComposition
import com.vk.im.engine.models.Sticker
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Observer
import io.reactivex.functions.Consumer

internal class StickerAnimationSource(
    private val sticker: Sticker,
    private val callback: (before: String) -> String,
    private val resources: Resources
) : ObservableSource<LottieComposition> {

    override fun subscribe(observer: Observer<in LottieComposition>) {
        val bridge = StickersAnimationLoaderBridge
        bridge.loadStickerAnimation(sticker, callback)
            .subscribe(Consumer<Sticker> {
                // An error of either step reaches the observer.
                bridge.loadComposition(it, resources, callback)
                    .subscribe(observer)
            }, Consumer<Throwable> { Observable.error<LottieComposition>(it).subscribe(observer) })
    }
}
