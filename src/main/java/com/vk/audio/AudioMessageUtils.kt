package com.vk.audio

import android.app.Activity
import android.media.AudioManager
import com.vk.log.L

/** Voice messages' helpers: the record's details go to the log; the audio session of the screen recording them. */
object AudioMessageUtils {
    private val session = AudioSession()

    fun saveRecordInfo(recordInfo: String) = L.log("Voice message recorded: $recordInfo")

    fun getSession(): AudioSession = session

    /** While a screen is attached, its volume keys set the volume voice messages play at. */
    class AudioSession {
        fun attach(activity: Activity, tag: String) {
            activity.volumeControlStream = AudioManager.STREAM_MUSIC
        }

        fun detach(activity: Activity) {
            activity.volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE
        }
    }
}
