/*
 * Checks that the splash screen waits about one second before it opens HomeActivity and closes.
 */
package `in`.soldatia.dlview

import android.os.Looper
import `in`.soldatia.dlview.activities.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class SplashActivityTest : AppTest() {
    @Test
    fun opensHomeAfterOneSecondAndFinishes() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // After 900 ms the timer has not yet fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertFalse(splash.isFinishing)
        // Another 200 ms takes the clock to 1100 ms, past the one-second timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
