package com.vk.navigation

import android.content.Intent

/** Hears the results of the activities that its host activity started. */
interface ActivityResulter {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
