package com.vk.libvideo

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import com.vk.media.player.ExoPlayerBase
import com.vk.media.player.video.MatrixProvider

/** A view the player draws the video in: its surface goes to the player as soon as it is there. */
@SuppressLint("ViewConstructor")
class VideoTextureView(context: Context, private val player: ExoPlayerBase) : TextureView(context), MatrixProvider,
    TextureView.SurfaceTextureListener {

    private var width = 0
    private var height = 0

    init {
        surfaceTextureListener = this
    }

    /** The video's size, in pixels. */
    fun setContentSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    /** Hands this view's surface to the player (again). */
    fun attach() {
        surfaceTexture?.let { player.setSurfaceTexture(it) }
    }

    override fun getContentWidth() = width

    override fun getContentHeight() = height

    override fun getContentScaleType() = ImageView.ScaleType.FIT_CENTER

    override fun videoView(): View = this

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = player.setSurfaceTexture(surface)

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        if (surface == this.surfaceTexture) player.setSurfaceTexture(null)
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
