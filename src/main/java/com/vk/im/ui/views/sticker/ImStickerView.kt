package com.vk.im.ui.views.sticker

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.vk.im.engine.models.Sticker
import com.vk.im.ui.R
import com.vk.im.ui.stickers.StickerAnimationLoader
import com.vk.log.L
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/** Whether the stickers' animations play. */
enum class StickerAnimationState { PLAY, PAUSE }

/**
 * A sticker: its placeholder until its animation, loaded by the animation loader, plays through Lottie (while the
 * state is [StickerAnimationState.PLAY]). With a border, it is framed.
 */
class ImStickerView(context: Context, attrs: AttributeSet?) : LottieAnimationView(context, attrs) {
    private var placeholder: Drawable? = null
    private var loader: StickerAnimationLoader? = null
    private var loading: Disposable? = null
    private var state = StickerAnimationState.PLAY

    var withBorder: Boolean = false
        set(value) {
            field = value
            setBackgroundResource(if (value) R.drawable.vkim_msg_part_transparent_border_bg else 0)
        }

    init {
        repeatCount = LottieDrawable.INFINITE
    }

    fun setPlaceholder(drawable: Drawable) {
        placeholder = drawable
        setImageDrawable(drawable)
    }

    fun setAnimationLoader(loader: StickerAnimationLoader?) {
        this.loader = loader
    }

    /** Shows [sticker]; one that got its animation from the loader goes to [onUpdate]. */
    fun setSticker(sticker: Sticker, onUpdate: (Sticker) -> Unit) {
        loading?.dispose()
        setImageDrawable(placeholder)
        loading = loader?.load(sticker, resources, onUpdate)?.observeOn(AndroidSchedulers.mainThread())?.subscribe({
            setComposition(it)
            setAnimationState(state)
        }, { L.error("Sticker animation not loaded: ${sticker.id}", it) })
    }

    fun setAnimationState(state: StickerAnimationState) {
        this.state = state
        if (state == StickerAnimationState.PLAY && composition != null) playAnimation() else pauseAnimation()
    }
}
