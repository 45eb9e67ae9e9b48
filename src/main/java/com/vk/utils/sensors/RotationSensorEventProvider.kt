/*
 * Registers with the system's rotation-vector sensor when the first listener joins, and
 * unregisters when the last one leaves. Each reading is turned into a rotation matrix and then
 * into orientation angles, and the pitch and roll are handed to every listener.
 */
package com.vk.utils.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.vk.core.util.AppContextHolder

/** The device's rotation sensor, listened to while anyone is registered. */
object RotationSensorEventProvider : SensorEventListener {

    private val listeners = ArrayList<RotationSensorListener>()
    private val manager get() = AppContextHolder.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Both arrays are reused for every reading. After getOrientation, angles holds azimuth, pitch
     * and roll at indexes 0, 1 and 2.
     */
    private val matrix = FloatArray(9)
    private val angles = FloatArray(3)

    fun register(listener: RotationSensorListener) {
        // A listener added twice is kept once, so a single unregister removes it.
        if (listener in listeners) return
        listeners.add(listener)
        if (listeners.size == 1) {
            // On a device without this sensor nothing is registered, and listeners are never
            // called.
            manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let { manager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        }
    }

    fun unregister(listener: RotationSensorListener) {
        if (listeners.remove(listener) && listeners.isEmpty()) manager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(matrix, event.values)
        SensorManager.getOrientation(matrix, angles)
        // Iterating over a copy lets a listener unregister itself or another listener during the
        // callback.
        listeners.toList().forEach { it.onRotationChanged(angles[1], angles[2]) }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
