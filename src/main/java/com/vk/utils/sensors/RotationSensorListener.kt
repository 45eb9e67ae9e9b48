package com.vk.utils.sensors

/** Hears the device turn: how far its top tilts up and its right side down, in radians. */
interface RotationSensorListener {
    fun onRotationChanged(up: Float, right: Float) {
    }
}
