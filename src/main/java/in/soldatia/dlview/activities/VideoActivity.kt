/*
 * Plays one video passed in the launching Intent and shows its title, description, company name
 * and view count, with a player area that switches between portrait and full screen. onCreate
 * reads the VideoDao and Views extras, binds the views and builds a VideoPlayer with this activity
 * as its CloseVideo listener, then starts a Volley POST for the view count. onResume and onPause
 * start and stop playback, keeping the position in lastDuration between them. When the player
 * calls closeVideo, the Views data is either queued for upload through WorkManager or handed back
 * to the caller as the activity result.
 */
package `in`.soldatia.dlview.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson

import `in`.soldatia.dlview.R
import `in`.soldatia.dlview.adapter.VideoAdapter
import `in`.soldatia.dlview.customview.OverpassBoldTextView
import `in`.soldatia.dlview.customview.OverpassExtraLightTextView
import `in`.soldatia.dlview.customview.VideoPlayer
import `in`.soldatia.dlview.models.VideoDao
import `in`.soldatia.dlview.models.Views
import `in`.soldatia.dlview.network.AppController
import `in`.soldatia.dlview.network.ViewsWorker
import `in`.soldatia.dlview.storage.SessionManager
import `in`.soldatia.dlview.utils.Constants

import org.json.JSONException
import org.json.JSONObject

class VideoActivity : AppCompatActivity(),VideoPlayer.CloseVideo {
    private lateinit var videoDao: VideoDao
    private lateinit var player: VideoPlayer
    /**
     * Playback position saved by onPause and given to player.setup in onResume; it starts at 0, so
     * the first resume plays from the beginning.
     */
    private var lastDuration: Int = 0
    private lateinit var surfaceView: SurfaceView
    private lateinit var progressBar: ProgressBar
    private lateinit var videoCounts: OverpassBoldTextView
    private lateinit var toolbar: Toolbar
    private lateinit var appbarLayout: AppBarLayout
    private lateinit var nestedScrollView: NestedScrollView
    /**
     * Copied from videoDao.id in onCreate and sent as the videoId form field of the count request.
     */
    private var videoId: Long = 0
    private lateinit var title: OverpassBoldTextView
    private lateinit var description: OverpassExtraLightTextView
    private lateinit var views: Views
    private lateinit var companyName: OverpassExtraLightTextView
    private lateinit var sessionManager: SessionManager

    /**
     * Requests the orientation opposite to the current one, so each call toggles between portrait
     * and landscape. Setting requestedOrientation fixes the screen to that orientation instead of
     * following the sensor.
     */
    override fun changeOrientation() {

        if (resources.configuration.orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            this.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            this.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

    }

    /**
     * A non-null Views with videoType 0 is uploaded in the background and the activity closes with
     * no result. Any other value, including null, goes back to the caller as RESULT_OK with the
     * Views under Constants.VIEW and SUCCESS true.
     */
    override fun closeVideo(views: Views?) {
        if(views != null && views.videoType == 0) {
            makeUpdateRequest()
            finish()
        } else {
            val intent = Intent()
            intent.putExtra(Constants.VIEW, views)
            intent.putExtra(Constants.SUCCESS, true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Serializes the views field, not the closeVideo argument, to JSON under the key "views" for
     * ViewsWorker. The CONNECTED constraint holds the job until a network is available, so it can
     * still run after this activity has finished.
     */
    private fun makeUpdateRequest() {
        val inputData = Data.Builder()
                .putString("views", Gson().toJson(views))
                .build()
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        val request = OneTimeWorkRequest.Builder(ViewsWorker::class.java)
                .setInputData(inputData)
                .setConstraints(constraints)
                .build()
        WorkManager.getInstance().enqueue(request)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_video)
        sessionManager = SessionManager(this)
        setupToolbar()
        // Both extras are required: a missing extra is null, and the non-null casts below then
        // throw and stop onCreate. The player is created only inside this block, yet onPause,
        // onResume and onDestroy all read it.
        intent?.let {
            videoDao = it.getSerializableExtra(Constants.VIDEO) as VideoDao
            views = it.getSerializableExtra(Constants.VIEW) as Views
            videoDao?.let { videoDao ->
                val videoSurfaceContainer = findViewById<FrameLayout>(R.id.videoSurfaceContainer)
                surfaceView = findViewById(R.id.videoSurface)
                progressBar = findViewById(R.id.progressBar)
                // Keeps the spinner drawn above the video surface in the same container.
                progressBar.bringToFront()
                videoId = videoDao.id

                title = findViewById(R.id.title)
                description = findViewById(R.id.description)
                companyName = findViewById(R.id.company_name)
                videoCounts = findViewById(R.id.view_count)
                title.text = videoDao.title
                description.text = videoDao.description
                companyName.text = videoDao.companyName

                player = VideoPlayer(this, surfaceView,videoSurfaceContainer,views,progressBar)

                player.setCloseVideoListener(this)

                // Returning true consumes every touch on the container, so each touch reaches
                // player.touchPressed and none passes to the views underneath.
                videoSurfaceContainer.setOnTouchListener { v, event ->
                    player.touchPressed()
                    true
                }


            }
        }
        appbarLayout = findViewById(R.id.appBarLayout)
        nestedScrollView = findViewById(R.id.nestedScrollView)

        // Runs after the intent block, so videoId is already set when the count request reads it.
        setupRelatedVideo()
        makeVideoCountRequest()
    }

    private fun makeVideoCountRequest() {
        val request = object : StringRequest(Request.Method.POST, "http://api.example/mobile/get/video/videoId",

                Response.Listener { response ->
                    Log.e("VIDEO ACTIVITY", " Response By Category : $response")
                    parseData(response)
                }, Response.ErrorListener { e ->
            e.printStackTrace()

        }) {
            // Volley calls this when it builds the POST body, so the values are read at send time.
            // They are sent as form fields videoId and userId.
            override fun getParams(): MutableMap<String, String> {

                val hashMap = HashMap<String, String>()
                hashMap.put("videoId", videoId.toString())
                hashMap.put("userId", sessionManager.userId.toString())
                Log.e("Video category params", hashMap.toString())

                return hashMap
            }


        }
        AppController.getInstance().addToRequestQueue(request)
    }

    /**
     * For example, {"count": 12} sets the label to "12 Views".
     */
    private fun parseData(response: String) {
        // An answer that is not JSON or has no "count" leaves the count unshown.
        try {
            val jsonObject = JSONObject(response)
            val count = jsonObject.getInt("count")
            videoCounts.text = "$count Views"
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The adapter starts with an empty list. Nested scrolling is turned off so that the list
     * scrolls together with the NestedScrollView and not on its own.
     */
    private fun setupRelatedVideo() {
        val recyclerView = findViewById<RecyclerView>(R.id.relatedVideoList)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = LinearLayoutManager(this)
        val list = ArrayList<VideoDao>()
        recyclerView.adapter = VideoAdapter(list,this)
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    /**
     * The toolbar's home arrow takes the same path as the back key and goes to player.backPressed.
     * This method does not call finish.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId){
            android.R.id.home -> {
                player.backPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Saves the position after pausing, so lastDuration matches where playback stopped.
     */
    override fun onPause() {
        super.onPause()
        player.pause()
        lastDuration = player.currentPosition
    }

    override fun onResume() {
        super.onResume()
        // Playback is set up again on every resume at lastDuration, the position that onPause kept.
        player.setup(videoDao,lastDuration)
    }


    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        // Orientations other than portrait and landscape leave the layout unchanged.
        when(newConfig?.orientation){
            Configuration.ORIENTATION_PORTRAIT ->{
                toolbar.visibility = View.VISIBLE
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                // Converts 196 dp to pixels. For example, a density of 2.0 gives 392 px for the
                // surface height.
                val height = 196 * resources.displayMetrics.density
                val surfaceViewParams = FrameLayout
                        .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height.toInt())
                // WRAP_CONTENT lets the app bar shrink back to the toolbar plus the player after
                // it filled the screen in landscape.
                val layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                surfaceView.layoutParams = surfaceViewParams
                appbarLayout.layoutParams = layoutParams
                nestedScrollView.visibility = View.VISIBLE
            }
            Configuration.ORIENTATION_LANDSCAPE ->{
                // In landscape the toolbar and the scrolling details are hidden, and the surface
                // and app bar are set to MATCH_PARENT so the video fills the screen.
                toolbar.visibility = View.GONE
                val surfaceViewParams = FrameLayout
                        .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                val layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                surfaceView.layoutParams = surfaceViewParams
                appbarLayout.layoutParams = layoutParams

                // FLAG_FULLSCREEN is set here and cleared again in the portrait branch.
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN)
                nestedScrollView.visibility = View.GONE
            }
        }
    }

    /**
     * super.onBackPressed is not called, so the back key never closes the activity by itself. What
     * happens next is left to player.backPressed.
     */
    override fun onBackPressed() {
        player.backPressed()
    }

    override fun onDestroy() {
        // The player is released before the superclass tears the activity down.
        player.finished()
        super.onDestroy()
    }
}
