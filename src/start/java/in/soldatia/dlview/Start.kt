/*
 * Runs the whole app under Robolectric. It opens the launcher activity, advances the clock past
 * its timer, then opens whatever activity that timer started. It then polls until the home list
 * has an adapter, prints each visible category with its videos, and draws the window into a PNG.
 * idle() both advances the main looper's clock and sleeps in real time, so network replies made on
 * background threads can arrive between steps.
 */
package `in`.soldatia.dlview

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app with Robolectric as its host: opens the launcher activity that the manifest
 * declares, lets its timer fire, lets the home screen load its list from the server, then prints
 * what the home screen shows and saves a screenshot of it to target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Fails at once if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = open(launch)
        // One second covers the launcher activity's timer.
        idle(1000)
        // The intent that the launcher activity started, opened in turn.
        val home = open(shadowOf(splash).nextStartedActivity)
        val list = home.findViewById<RecyclerView>(R.id.categoryList)
        // Polls up to 100 times at 100 ms, so the server has about ten seconds to answer.
        for (i in 0 until 100) if (list.adapter == null) idle(100)
        // One more pass lets the new adapter lay out its rows.
        idle(100)
        val root = home.window.decorView
        // Only rows the RecyclerView has laid out are children, so categories below the screen are
        // not printed.
        for (row in list.children()) {
            println(row.findViewById<TextView>(R.id.category_name).text)
            for (video in row.findViewById<RecyclerView>(R.id.video_list).children())
                println("  " + video.findViewById<TextView>(R.id.title).text + " | " +
                        video.findViewById<TextView>(R.id.commpany_name).text + " | " +
                        video.findViewById<TextView>(R.id.length).text)
        }
        // An adapter that is still missing means the list never loaded, so the empty label is
        // printed instead.
        if (list.adapter == null) println(home.findViewById<TextView>(R.id.no_videos).text)
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // The target directory must already exist, or opening the stream fails.
        File("target/home.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/home.png")
    }

    /**
     * setup() runs create, start and resume. The class comes from the intent's component name, so
     * the launcher can be any activity.
     */
    private fun open(intent: Intent): Activity = Robolectric.buildActivity(
        Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()

    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(ms)
    }

    /**
     * Returns the attached item views in layout order.
     */
    private fun RecyclerView.children() = (0 until childCount).map { getChildAt(it) }
}
