package com.vk.core.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.core.content.ContextCompat
import com.vk.core.util.AppContextHolder
import com.vk.core.widget.LifecycleHandler
import com.vk.dto.common.MusicVideoFile
import com.vk.imageloader.view.VKImageView
import com.vtosters.lite.R

/** Speech input through the system's recognizer. */
object VoiceUtils {
    private const val REQUEST = 1093

    /** The text recognized, from the recognizer's result; null for another result or none. */
    @JvmStatic
    fun parseResult(requestCode: Int, resultCode: Int, data: Intent?): String? =
        if (requestCode == REQUEST && resultCode == Activity.RESULT_OK) data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull() else null

    @JvmStatic
    fun isVoiceAvailable() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).resolveActivity(AppContextHolder.context.packageManager) != null

    /** Starts the recognizer; its result goes to the handler's listener [id]. */
    @JvmStatic
    fun startVoiceInput(handler: LifecycleHandler, id: String) = handler.startActivityForResult(id,
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), REQUEST)
}

object VideoFormatter {
    /** A clip's artist and views ("Artist · 1,234 views"). */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun formatSubtitle(context: Context, video: MusicVideoFile, textColorAttr: Int): CharSequence =
        context.resources.getQuantityString(R.plurals.music_video_views, video.views, video.artist, video.views)

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getArtistImageUrl(video: MusicVideoFile, width: Int): String? = video.artistPhoto
}

object CustomImageUtils {
    /** Shows the placeholder drawable named [name] until the image loads. */
    @JvmStatic
    fun setPlaceholder(view: VKImageView, name: String) {
        val context = view.context
        val id = context.resources.getIdentifier(name, "drawable", context.packageName)
        view.setPlaceholderImage(if (id == 0) null else ContextCompat.getDrawable(context, id))
    }
}
