package com.vtosters.lite

import androidx.appcompat.app.AppCompatActivity
import com.vk.permission.PermissionHelper

/** The app's base activity: it hands the answers to permission requests to [PermissionHelper]. */
open class VKActivity : AppCompatActivity() {

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.onRequestPermissionsResult(requestCode, grantResults)
    }
}
