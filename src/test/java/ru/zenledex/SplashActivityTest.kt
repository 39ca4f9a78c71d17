/*
 * Checks that the launcher entry in the manifest is SplashActivity, and that setting it up starts
 * MainActivity and finishes the splash so it leaves the back stack.
 */
package ru.zenledex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun launcherStartsSplashWhichOpensMainAndFinishes() {
        val app = RuntimeEnvironment.getApplication()
        // Resolved from the manifest's launcher intent filter, so moving that filter breaks this
        // check.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)

        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
