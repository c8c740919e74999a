/*
 * Tests the video screen, its controller and VideoPlayer against Robolectric's media player. Every
 * player reports a length of 60000 ms, and the create listener saves the newest player in mp.
 * Playback starts when the tests raise surfaceCreated by hand. The watched spans posted as Views
 * are read back from the server's views.json. A random user id selects this run's record among
 * records from other runs, and mine() waits for it. The tests check the spans that seeking and
 * completion produce, the fullscreen layout, resume after a pause, and that data-source and count
 * errors crash nothing.
 */
package `in`.soldatia.dlview

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import `in`.soldatia.dlview.activities.VideoActivity
import `in`.soldatia.dlview.adapter.VideoAdapter
import `in`.soldatia.dlview.customview.VideoControllerView
import `in`.soldatia.dlview.customview.VideoPlayer
import `in`.soldatia.dlview.models.BreakPoints
import `in`.soldatia.dlview.models.VideoDao
import `in`.soldatia.dlview.models.Views
import `in`.soldatia.dlview.network.WorkerRequest
import `in`.soldatia.dlview.storage.SessionManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.time.Duration
import kotlin.random.Random

class VideoActivityTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A random id below 2^40 keeps this run's records apart from earlier ones in the shared file.
     */
    private val uid = Random.nextLong(1L shl 40)
    private lateinit var mp: MediaPlayer

    @Before
    fun setUp() {
        // Every media player reports a duration of 60000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(60000, 0) }
        ShadowMediaPlayer.setCreateListener { p, _ -> mp = p }
        // Posted Views carry this user id, which mine() matches.
        SessionManager(app).setUserId(uid)
        // The post worker needs a validated network to run.
        validateNetwork()
    }

    private fun video(id: Long, type: Int) = VideoDao().also {
        it.id = id; it.title = "T$id"; it.description = "D$id"; it.companyName = "C$id"; it.videoType = type
        it.videoUrl = "http://api.example/media/$id.mp4"
    }

    /**
     * With no argument, runs the tasks already due without moving the clock.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Calls surfaceCreated on every registered callback, which is what starts playback, then runs
     * the posted tasks.
     */
    private fun play(s: SurfaceView) = shadowOf(s).fakeSurfaceHolder.run { callbacks.forEach { it.surfaceCreated(this) } }.also { idle() }

    private fun open(i: Intent) = Robolectric.buildActivity(VideoActivity::class.java, i).setup()

    private fun <T : View> Activity.v(id: Int) = findViewById<T>(id)

    /**
     * A single down touch on the video container, which shows the controller.
     */
    private fun Activity.tap() = v<View>(R.id.videoSurfaceContainer).dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 1f, 1f, 0))

    private fun mine(): JSONObject {
        var r: JSONObject? = null
        // Re-reads the file until a record with this run's user id appears.
        waitFor { r = storedViews().firstOrNull { it.optLong("userId") == uid }; r != null }
        return r!!
    }

    private fun spans(r: JSONObject) = r.getJSONArray("breakPointsList").let { a ->
        (0 until a.length()).map { a.getJSONObject(it).run { getInt("start") to getInt("end") } }
    }

    private fun spans(v: Views) = v.breakPointsList.map { it.start to it.end }

    @Test
    fun tapPlaySeekPauseBackPostsBreakPointsAndShowsCount() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        VideoAdapter(arrayListOf(video(101, 0)), host).run {
            // Binds one row and clicks its video, which makes the host start VideoActivity.
            val h = onCreateViewHolder(FrameLayout(host), 0); onBindViewHolder(h, 0); h.videoView.performClick()
        }
        val intent = shadowOf(host).nextStartedActivity
        val a = open(intent).get()
        assertEquals(listOf("T101", "D101", "C101"), listOf(R.id.title, R.id.description, R.id.company_name).map { a.v<TextView>(it).text.toString() })
        play(a.v(R.id.videoSurface))
        assertTrue(mp.isPlaying)
        // Ten seconds of clock time move playback to 10000 ms, shown as 0:10 of 1:00.
        idle(10000)
        a.tap()
        // The controller is the pause button's grandparent.
        assertEquals(VISIBLE, (a.v<View>(R.id.pause).parent.parent as VideoControllerView).visibility)
        assertEquals("0:10 1:00", "${a.v<TextView>(R.id.time_current).text} ${a.v<TextView>(R.id.time).text}")
        a.v<View>(R.id.pause).performClick()
        assertFalse(mp.isPlaying)
        a.v<View>(R.id.pause).performClick()
        assertTrue(mp.isPlaying)
        // The position at the moment of the seek ends the first span.
        val at = mp.currentPosition
        val bar = a.v<SeekBar>(R.id.mediacontroller_progress)
        // Value 500 of 1000 seeks to 30000 ms. Five more seconds then end the second span at
        // 35000.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 500, true)
        idle(5000)
        // Back closes the screen and posts the Views.
        a.onBackPressed()
        assertTrue(a.isFinishing)
        val r = mine()
        assertEquals(101, r.getInt("videoId"))
        assertEquals(listOf(0 to at, 30000 to 35000), spans(r))
        val n = storedViews().count { it.optInt("videoId") == 101 }
        // The count may include views from other runs, so it must be at least n rather than equal
        // to it.
        val b = open(intent).get().v<TextView>(R.id.view_count)
        waitFor { b.text.isNotEmpty() }
        assertTrue(b.text.toString().substringBefore(" Views").toInt() >= n)
    }

    @Test
    fun fullscreenTogglesOrientationAndLayoutThenArrowReturnsViews() {
        // Extras passed directly, without going through the adapter.
        val c = open(Intent(app, VideoActivity::class.java).putExtra("video", video(102, 1)).putExtra("views", Views(uid, 102, 1)))
        val a = c.get()
        val layout = { listOf(R.id.toolbar, R.id.nestedScrollView).map { a.v<View>(it).visibility } +
            listOf(R.id.videoSurface, R.id.appBarLayout).map { a.v<View>(it).layoutParams.height } }
        play(a.v(R.id.videoSurface))
        a.tap(); a.v<View>(R.id.fullscreen).performClick()
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        // Changing the qualifiers and delivering the configuration change stands for the device
        // rotating.
        RuntimeEnvironment.setQualifiers("+land"); c.configurationChange()
        // In landscape, the toolbar and scroll view are gone, and the surface and app bar fill the
        // screen.
        assertEquals(listOf(GONE, GONE, MATCH_PARENT, MATCH_PARENT), layout())
        assertEquals(FLAG_FULLSCREEN, a.window.attributes.flags and FLAG_FULLSCREEN)
        // Four seconds outlast the controller's three-second hide, so it must be tapped again.
        idle(4000)
        a.tap(); a.v<View>(R.id.fullscreen).performClick()
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        RuntimeEnvironment.setQualifiers("+port"); c.configurationChange()
        // In portrait, the surface goes back to 196 dp, converted to pixels with the display
        // density.
        assertEquals(listOf(VISIBLE, VISIBLE, (196 * a.resources.displayMetrics.density).toInt(), WRAP_CONTENT), layout())
        val at = mp.currentPosition
        // The home arrow returns the Views as the result, with a success flag, instead of posting
        // them.
        shadowOf(a).clickMenuItem(android.R.id.home)
        val r = shadowOf(a).resultIntent
        assertTrue(a.isFinishing && shadowOf(a).resultCode == Activity.RESULT_OK && r.getBooleanExtra("success", false))
        assertEquals(listOf(0 to at), spans(r.getSerializableExtra("views") as Views))
    }

    @Test
    fun seekOrdersAndKeepsSpansCompletionRunsToFullDurationAndTimesFormat() {
        var closed: Views? = null
        val s = SurfaceView(app)
        val bar = ProgressBar(app)
        // The player is driven directly with its own surface, container, Views and progress bar,
        // and closeVideo captures the Views it hands back.
        val p = VideoPlayer(app, s, FrameLayout(app), Views(uid, 103, 3), bar)
        p.setCloseVideoListener(object : VideoPlayer.CloseVideo {
            override fun closeVideo(views: Views?) { closed = views }
            override fun changeOrientation() {}
        })
        p.setup(video(103, 3), 0)
        play(s)
        // Rendering start hides the progress bar, and buffering start shows it again.
        shadowOf(mp).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        assertEquals(GONE, bar.visibility)
        shadowOf(mp).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0)
        assertEquals(VISIBLE, bar.visibility)
        idle(20000)
        p.seekTo(40000)
        p.seekTo(5000) // the first seek is still pending: position 20000 < startPoint 40000
        idle()
        // This seek is made after the earlier ones have landed.
        p.seekTo(50000)
        idle(9000)
        // Completion closes the last span at the full 60000 ms, although only nine seconds passed
        // after the seek to 50000.
        shadowOf(mp).invokeCompletionListener()
        // The spans are: 0 to 20000 closed by the first seek, 20000 to 40000 from the seek made
        // while the first was pending, 5000 to 5000 from the seek made right after the earlier
        // ones landed, and 50000 to 60000 closed by completion.
        assertEquals(listOf(0 to 20000, 20000 to 40000, 5000 to 5000, 50000 to 60000), spans(closed!!))
        val c = VideoControllerView(app)
        // 3599999 ms is the last value shown without hours.
        assertEquals(listOf("0:00", "1:05", "59:59", "1:02:05"), listOf(0, 65000, 3599999, 3725000).map { c.stringForTime(it) })
    }

    @Test
    fun resumeGoesOnFromThePauseAndSurfaceSourceOrCountErrorsCrashNothing() {
        // Calls made in the wrong player state behave as on a device instead of throwing.
        ShadowMediaPlayer.setCreateListener { p, shadow -> mp = p; shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        val c = open(Intent(app, VideoActivity::class.java).putExtra("video", video(999, 1)).putExtra("views", Views(uid, 999, 1)))
        val s = c.get().v<SurfaceView>(R.id.videoSurface)
        play(s)
        idle(10000)
        // A new surface during playback must not stop the video.
        play(s) // the surface comes back while the video plays
        assertTrue(mp.isPlaying)
        // The full lifecycle from pause to resume, followed by a new surface.
        c.pause().stop().restart().start().resume()
        play(s)
        // Playback continues from the paused position instead of restarting.
        assertEquals(10000, mp.currentPosition)
        repeat(25) { idle(); Thread.sleep(40) } // the count's answer for an unknown video is an error object
        // The error reply leaves the count label empty.
        assertEquals("", c.get().v<TextView>(R.id.view_count).text.toString())
        val bad = video(998, 1)
        // Setting this URI as the data source throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(bad.videoUrl)), IOException("unreachable"))
        val b = open(Intent(app, VideoActivity::class.java).putExtra("video", bad).putExtra("views", Views(uid, 998, 1))).get()
        play(b.v(R.id.videoSurface))
        // Back still closes the screen after the source failed.
        b.onBackPressed()
        assertTrue(b.isFinishing)
    }

    @Test
    fun workerRequestPostsViews() {
        // WorkerRequest queues the post, and the span must reach the stored record unchanged.
        WorkerRequest().makeUpdateRequest(Views(uid, 301, 0).apply { breakPointsList.add(BreakPoints(7, 9)) })
        val r = mine()
        assertEquals(listOf(7 to 9), spans(r))
        assertEquals(301, r.getInt("videoId"))
    }
}
