package com.vk.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.vk.core.util.ToastUtils

/**
 * Runtime permissions: [requestPermissions] runs its action at once when all are granted, else asks the user; the
 * activity hands the answer to [onRequestPermissionsResult] (the app's base activity does), which runs the action
 * when all were granted, or shows why they are needed and runs the denial's action.
 */
object PermissionHelper {
    const val REQUEST_CODE = 0x7e1

    private class Request(val rationale: Int, val onGranted: () -> Unit, val onDenied: (() -> Unit)?)

    private var pending: Request? = null

    fun getLocationPermissions(): Array<String> =
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun getAudioPermissions(): Array<String> = arrayOf(Manifest.permission.RECORD_AUDIO)

    /** True when the permissions are held (and [onGranted] has run). [title] names the request; [rationale] is shown on denial. */
    fun requestPermissions(activity: Activity, permissions: Array<String>, @StringRes title: Int, @StringRes rationale: Int,
                           onGranted: () -> Unit, onDenied: (() -> Unit)? = null): Boolean {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            onGranted()
            return true
        }
        pending = Request(rationale, onGranted, onDenied)
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE)
        return false
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        val request = pending ?: return
        pending = null
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            request.onGranted()
        } else {
            ToastUtils.showToast(request.rationale)
            request.onDenied?.invoke()
        }
    }
}
