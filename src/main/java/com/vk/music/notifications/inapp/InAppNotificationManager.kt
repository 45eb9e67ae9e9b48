package com.vk.music.notifications.inapp

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import com.vk.common.AppStateTracker

/** A popup shown over the app's activity in front (see [InAppNotificationManager]). */
abstract class InAppNotification {
    abstract fun create(activity: Activity): Dialog
}

object InAppNotificationManager {

    /** Shows [item] over the activity in front, nothing when there is none; [listener] learns when it closes. */
    fun a(item: InAppNotification, listener: DialogInterface.OnDismissListener? = null) {
        AppStateTracker.k.a()?.let { show(it, item, listener) }
    }

    fun a(activity: Activity, item: InAppNotification) = show(activity, item, null)

    private fun show(activity: Activity, item: InAppNotification, listener: DialogInterface.OnDismissListener?) {
        val dialog = item.create(activity)
        dialog.setOnDismissListener(listener)
        dialog.show()
    }
}
