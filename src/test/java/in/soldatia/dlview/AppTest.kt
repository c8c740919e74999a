package `in`.soldatia.dlview

import android.os.Looper
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import com.squareup.picasso.Picasso
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Base of the tests: Robolectric makes a new AppController for each test, so the libraries'
 * singletons that it sets up are cleared after each one, as on a fresh device start.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @After
    fun clearSingletons() {
        for ((type, field) in listOf(WorkManagerImpl::class.java to "sDelegatedInstance",
                WorkManagerImpl::class.java to "sDefaultInstance", Trackers::class.java to "sInstance",
                Picasso::class.java to "singleton")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper until [done] holds, as the device would while work answers. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
