package `in`.soldatia.dlview

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import android.support.v4.content.FileProvider
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import com.squareup.picasso.Picasso
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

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
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Makes the active network validated, which WorkManager's CONNECTED constraint needs. */
    fun validateNetwork() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm.getNetworkCapabilities(cm.activeNetwork)).addCapability(NET_CAPABILITY_VALIDATED)
    }

    /** The Views records the stand-in has stored, read again while it is writing them. */
    fun storedViews(): List<JSONObject> {
        val file = File("stubs/run/views.json")
        var records: List<JSONObject>? = null
        waitFor {
            records = if (!file.exists()) listOf() else runCatching {
                JSONArray(file.readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            }.getOrNull()
            records != null
        }
        return records!!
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
