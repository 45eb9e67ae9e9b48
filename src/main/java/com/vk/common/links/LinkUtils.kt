package com.vk.common.links

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

object LinkUtils {

    /** Opens [url] in the app that shows it, telling it [referrer]; [params] go with it as extras. */
    @JvmStatic
    fun openLink(activity: Activity, url: String?, referrer: String?, params: Bundle?) {
        url ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra(Intent.EXTRA_REFERRER_NAME, referrer)
        params?.let { intent.putExtras(it) }
        activity.startActivity(intent)
    }
}
