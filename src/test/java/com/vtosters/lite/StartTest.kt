/*
 * Checks that starting the launcher Activity runs an Application of VKApplication's kind and
 * leaves its window shown.
 */
package com.vtosters.lite

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherStartsThroughTheApplication() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(RuntimeEnvironment.getApplication() is VKApplication)
        // setup() ends with visible(), so the decor view is attached and shown.
        assertTrue(activity.window.decorView.isShown)
    }
}
