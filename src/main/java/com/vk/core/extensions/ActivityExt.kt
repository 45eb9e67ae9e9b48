/*
 * Tells whether an activity is on its way out: finishing, or already destroyed.
 */
package com.vk.core.extensions

import android.app.Activity

fun Activity.isFinishingOrDestroyed(): Boolean = isFinishing || isDestroyed
