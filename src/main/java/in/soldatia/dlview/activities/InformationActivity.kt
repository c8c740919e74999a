/*
 * Runs one viewing session for a video. Before playback the user builds a list of attendees,
 * photographs the group and records a location. After playback the user takes a second photo and
 * records a second location. A single Views object carries the session: setViewsData seeds it from
 * the launching intent, the first submit hands it to VideoActivity, and the copy that comes back
 * replaces it before the post-playback steps fill in the rest. The preTask flag switches every
 * shared path (capture, location, submit, adapter mode) between the two phases and only ever goes
 * from true to false. Photos and the final Views JSON go to WorkManager jobs that wait for a
 * network connection.
 */
package `in`.soldatia.dlview.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.gson.Gson

import `in`.soldatia.dlview.R
import `in`.soldatia.dlview.adapter.AttendeesAdapter
import `in`.soldatia.dlview.customview.OverpassBoldTextView
import `in`.soldatia.dlview.models.Attendees
import `in`.soldatia.dlview.models.VideoDao
import `in`.soldatia.dlview.models.Views
import `in`.soldatia.dlview.network.ImageUploadWorker
import `in`.soldatia.dlview.network.ViewsWorker
import `in`.soldatia.dlview.storage.SessionManager
import `in`.soldatia.dlview.utils.Constants
import `in`.soldatia.dlview.utils.Util

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class InformationActivity : AppCompatActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private lateinit var toolbar: Toolbar
    private lateinit var sessionManager: SessionManager
    /**
     * Backing list shared by reference with AttendeesAdapter. onActivityResult changes it in place
     * and then calls notifyDataSetChanged, so it must never be reassigned.
     */
    private var attendeeList: ArrayList<Attendees> = ArrayList()
    private lateinit var adapter: AttendeesAdapter
    private lateinit var video: VideoDao
    private lateinit var views: Views
    private lateinit var addViewers: TextView
    private lateinit var noViewers: ImageView
    private lateinit var viewersCount: OverpassBoldTextView
    private lateinit var preImage: ImageView
    private lateinit var postImage: ImageView
    private lateinit var postImageText: OverpassBoldTextView
    /**
     * Path of the pre-playback photo file. An empty value blocks the first submit.
     */
    private var preImagePath = ""
    /**
     * Absolute path of the most recent file from createImageFile, read again when the camera
     * result arrives.
     */
    lateinit var mCurrentPhotoPath: String
    /**
     * Whichever of preImage or postImage was tapped last. The camera result draws into it, and
     * permission callbacks replay its click.
     */
    private lateinit var imageView: ImageView
    /**
     * Name of the last temp image file without .jpg, used both for the upload job and for the
     * derived url.
     */
    private lateinit var imageName: String
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    internal lateinit var locationManager: LocationManager
    internal lateinit var context: Context
    internal lateinit var googleApiClient: GoogleApiClient
    internal lateinit var locationRequest: LocationRequest
    internal lateinit var locationSettingsRequest: LocationSettingsRequest.Builder
    internal lateinit var pendingResult: PendingResult<LocationSettingsResult>
    /**
     * Post-playback counterpart of preImagePath, checked by the second submit.
     */
    private var postImagePath = ""
    /**
     * Set by uploadImage for the current photo. The first submit copies it into preImageUrl and
     * clears it, and the final submit and the back dialog copy it into postImageUrl.
     */
    private var url = ""
    /**
     * True until VideoActivity returns with request code 104. Afterwards every shared path takes
     * its post-playback branch.
     */
    private var preTask = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_information)
        sessionManager = SessionManager(this)
        // Runs at start-up. When the GPS provider is off, this starts the settings check, which
        // may show a system dialog.
        checkForGps()
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        views = Views()
        setupToolbar()
        viewersCount = findViewById(R.id.viewers_count)
        noViewers = findViewById(R.id.no_viewers)
        // addViewers sets a listener on noViewers, so that view must be looked up first.
        addViewers()
        setupListView()
        // Requires a VideoDao under the "video" extra, because setViewsData casts it without a
        // check.
        setViewsData()
        preImage = findViewById(R.id.upload_pre_image)
        postImage = findViewById(R.id.upload_post_image)
        postImageText = findViewById(R.id.post_image_text)
        val submit: Button = findViewById(R.id.submit)
        // Asks for storage first (103), then camera (998). Each grant replays this click through
        // onRequestPermissionsResult, so the checks run again, and the camera and location lookup
        // start only once both permissions are held.
        preImage.setOnClickListener {
            imageView = preImage
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.STORAGE_PERMISSION)
            } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), Constants.CAMERA_PERMISSION)
            } else {
                captureImage(preTask)
                getUserLocation()
            }

        }

        // Only storage permission is checked here. Since preTask is false by then, the capture
        // records postImagePath.
        postImage.setOnClickListener {
            imageView = postImage
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.STORAGE_PERMISSION)
            } else {
                captureImage(preTask)
                getUserLocation()
            }
        }

        // The first press (preTask true) needs at least one attendee and a pre photo, then sends
        // video and views to VideoActivity under 104. A later press needs a post photo, queues the
        // final Views and closes the screen.
        submit.setOnClickListener {
            if (preTask) {
                if (attendeeList.size < 1) {
                    Toast.makeText(this, "Please Add Viewers ", Toast.LENGTH_SHORT).show()
                } else if (TextUtils.isEmpty(preImagePath)) {
                    Toast.makeText(this, "Please upload PreImage ", Toast.LENGTH_SHORT).show()

                } else {
                    views.preImagePath = preImagePath
                    views.attendeeList = attendeeList
                    views.preImageUrl = url
                    // Reset so the pre photo's address is not carried into postImageUrl, which the
                    // back dialog also fills from url.
                    url = ""
                    Log.e("Views Data", Gson().toJson(views))
                    val intent = Intent(this@InformationActivity, VideoActivity::class.java)
                    intent.putExtra(Constants.VIDEO, video)
                    intent.putExtra(Constants.VIEW, views)
                    startActivityForResult(intent, Constants.POST_REQUEST_CODE)
                }
            } else {
                if (TextUtils.isEmpty(postImagePath)) {
                    Toast.makeText(this, "Please upload PreImage ", Toast.LENGTH_SHORT).show()
                } else {
                    views.postImagePath = postImagePath
                    views.attendeeList = attendeeList
                    views.postImageUrl = url
                    Log.e("Views Data", Gson().toJson(views))
                    makeUpdateRequest()
                    finish()
                }
            }

        }

        savedInstanceState?.let { state ->
            views = state.getSerializable("views") as Views
            attendeeList.addAll(state.getSerializable("attendees") as ArrayList<Attendees>)
            preImagePath = state.getString("preImagePath", "")
            postImagePath = state.getString("postImagePath", "")
            url = state.getString("url", "")
            state.getString("mCurrentPhotoPath")?.let {
                mCurrentPhotoPath = it
                imageName = state.getString("imageName", "")
            }
            if (!state.getBoolean("preTask")) {
                preTask = false
                displayPostImage()
                addViewers.visibility = View.GONE
                adapter.setPreTask(preTask)
            }
            imageView = if (preTask) preImage else postImage
            if (preImagePath.isNotEmpty()) Util.setPic(preImage, preImagePath)
            if (postImagePath.isNotEmpty()) Util.setPic(postImage, postImagePath)
            if (attendeeList.size > 0) {
                findViewById<RecyclerView>(R.id.attendees_list).visibility = View.VISIBLE
                noViewers.visibility = View.GONE
                viewersCount.text = "VIEWERS(${attendeeList.size})"
            }
        }
    }

    /**
     * Serialises the whole Views object to JSON as the single "views" input of a ViewsWorker job.
     * WorkManager holds the job until the device is connected, so it outlives the finish() calls
     * that follow it.
     */
    private fun makeUpdateRequest() {
        val data = Data.Builder()
                .putString("views", Gson().toJson(views))
                .build()
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        val updateRequest = OneTimeWorkRequest.Builder(ViewsWorker::class.java)
                .setInputData(data)
                .setConstraints(constraints)
                .build()
        WorkManager.getInstance().enqueue(updateRequest)
    }

    /**
     * Called only when playback returns under 104.
     */
    private fun displayPostImage() {
        postImageText.visibility = View.VISIBLE
        postImage.visibility = View.VISIBLE
    }

    /**
     * Copies the user id and the video's id and type into views. Later steps fill the rest: submit
     * adds images and attendees, the location callback adds coordinates and the player adds its
     * own data.
     */
    private fun setViewsData() {
        if (intent != null) {
            video = intent.getSerializableExtra(Constants.VIDEO) as VideoDao
            views.userId = sessionManager.userId
            views.videoId = video.id
            views.videoType = video.videoType
        }

    }

    /**
     * Creates an empty temp file in the app's external Pictures directory and records its absolute
     * path in mCurrentPhotoPath for the camera result handler.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // File.createTempFile inserts its own generated characters before ".jpg"; imageName keeps
        // them, so that photos taken in the same second do not share one remote name.
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(imageFileName, ".jpg", storageDir)
        imageName = image.nameWithoutExtension

        mCurrentPhotoPath = image.absolutePath
        Log.e("current image path ", mCurrentPhotoPath)
        return image
    }

    /**
     * Launches the camera only when some app handles ACTION_IMAGE_CAPTURE. Otherwise nothing
     * happens and no path is recorded.
     */
    private fun captureImage(isPreImage: Boolean) {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            var imageFile: File? = null
            try {
                imageFile = createImageFile()
                if (imageFile != null) {
                    // The authority must match the app's declared FileProvider. If getUriForFile
                    // throws, the catch below only prints the trace, and the camera is not
                    // launched.
                    val uri = FileProvider.getUriForFile(this, "in.soldatia.dlview.fileprovider", imageFile)

                    // The path is stored once the camera returns a photo, in onActivityResult.
                    if (isPreImage) {
                        Log.e("Pre Image Uri path ", mCurrentPhotoPath)
                    } else {
                        Log.e("Post Image Uri path ", mCurrentPhotoPath)
                    }
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    // The camera writes the full-size image to the given uri. Result 102 then
                    // reads it back through mCurrentPhotoPath.
                    startActivityForResult(takePictureIntent, Constants.CAPTURE_PHOTO)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setupListView() {
        val attendeesView: RecyclerView = findViewById(R.id.attendees_list)
        attendeesView.layoutManager = LinearLayoutManager(this)
        adapter = AttendeesAdapter(this, attendeeList)
        attendeesView.adapter = adapter
    }

    /**
     * Both the add button and the empty-state image open AddAttendeeActivity with request code
     * 101.
     */
    private fun addViewers() {
        addViewers = findViewById(R.id.add_viewer)
        addViewers.setOnClickListener {
            val intent = Intent(this@InformationActivity, AddAttendeeActivity::class.java)
            startActivityForResult(intent, Constants.ADD_ATTENDEE_REQUEST_CODE)
        }
        noViewers.setOnClickListener {
            val intent = Intent(this@InformationActivity, AddAttendeeActivity::class.java)
            startActivityForResult(intent, Constants.ADD_ATTENDEE_REQUEST_CODE)
        }
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 101 adds or replaces an attendee. When "edit" is true, the returned position overwrites
        // that slot; it defaults to 0 when absent and must lie inside the list. Otherwise the
        // attendee is appended.
        if (requestCode == Constants.ADD_ATTENDEE_REQUEST_CODE) {
            Log.e("Attendee ", Gson().toJson(data?.getSerializableExtra(Constants.ATTENDEES)))
            if (data != null && data.getSerializableExtra(Constants.ATTENDEES) != null) {
                val attendeeData = data.getSerializableExtra(Constants.ATTENDEES) as Attendees
                if (data.hasExtra(Constants.EDIT) && data.getBooleanExtra(Constants.EDIT, false)) {
                    val position = data.getIntExtra(Constants.POSITION, 0)
                    attendeeList[position] = attendeeData
                } else {
                    attendeeList.add(attendeeData)
                }
            }
            // Runs even on a cancelled return, keeping the list, the empty-state image and the
            // title in step. For example, three attendees show VIEWERS(3).
            if (attendeeList.size > 0) {
                val attendeesView: RecyclerView = findViewById(R.id.attendees_list)
                attendeesView.visibility = View.VISIBLE
                adapter.notifyDataSetChanged()
                noViewers.visibility = View.GONE
                viewersCount.text = "VIEWERS(${attendeeList.size})"
            } else {
                val attendeesView: RecyclerView = findViewById(R.id.attendees_list)
                attendeesView.visibility = View.GONE
                noViewers.visibility = View.VISIBLE

            }
        } else if (requestCode == Constants.CAPTURE_PHOTO && resultCode == Activity.RESULT_OK) {
            // Draws the new photo into the tapped view, keeps its path for the phase and uploads it.
            Util.setPic(imageView, mCurrentPhotoPath)
            if (preTask) {
                preImagePath = mCurrentPhotoPath
                uploadImage(preImagePath)
            } else {
                postImagePath = mCurrentPhotoPath
                uploadImage(mCurrentPhotoPath)
            }


        } else if (requestCode == Constants.CAPTURE_PHOTO) {
            // No photo was taken: the empty file goes, and the phase keeps any earlier photo.
            File(mCurrentPhotoPath).delete()
        } else if (requestCode == Constants.REQUEST_LOCATION) {
            when (resultCode) {
                Activity.RESULT_OK -> {

                }
                Activity.RESULT_CANCELED -> {
                    Toast.makeText(this, "Gps Canceled", Toast.LENGTH_SHORT).show()
                }
                else -> {
                }
            }
        } else if (requestCode == Constants.POST_REQUEST_CODE && data != null) {
            // The player returns its own Views copy, which replaces the local one, so whatever it
            // recorded is kept for the post phase.
            views = data.getSerializableExtra(Constants.VIEW) as Views
            displayPostImage()
            Log.e("After Video ", Gson().toJson(views))

            // Entering the post phase hides the add-viewer button and tells the adapter to redraw
            // in post mode.
            preTask = false
            addViewers.visibility = View.GONE
            adapter.setPreTask(preTask)
            adapter.notifyDataSetChanged()

        }
    }

    @SuppressLint("MissingPermission")
    private fun getUserLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), Constants.REQUEST_LOCATION)
        } else {
            val mLocation = mFusedLocationClient?.lastLocation
            mLocation?.addOnSuccessListener(this) { location ->
                if (location != null) {
                    if (preTask) {
                        views.lat = location.latitude
                        views.lng = location.longitude
                    } else {
                        views.postLat = location.latitude
                        views.postLng = location.longitude
                    }
                    Log.e("Video Activity", " location Lat: ${location.latitude} Lng: ${location.longitude}")
                }
            }
        }
    }

    /**
     * Shows a toast when the GPS provider is on. Otherwise it goes down the settings-check path.
     */
    private fun checkForGps() {
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(this, "Gps is Enabled", Toast.LENGTH_SHORT).show()
        } else {
            enableGps()
        }
    }

    /**
     * connect() is asynchronous and the connection callbacks are empty, so the settings check is
     * issued right away without waiting for them.
     */
    private fun enableGps() {
        googleApiClient = GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build()
        googleApiClient.connect()
        buildLocationSettingsRequest()
    }

    /**
     * High accuracy with one-second intervals. The request is only passed to the settings check;
     * no location updates are requested from it.
     */
    private fun buildLocationSettingsRequest() {
        locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 1000
        locationRequest.fastestInterval = 1000

        locationSettingsRequest = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
        checkLocationSettings()
    }

    private fun checkLocationSettings() {
        // RESOLUTION_REQUIRED shows the system dialog to enable location, answered in
        // onActivityResult with 999. SUCCESS and other codes do nothing, and a failed dialog
        // intent is ignored.
        pendingResult = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, locationSettingsRequest.build())
        pendingResult.setResultCallback { result ->
            val status = result.status
            when (status.statusCode) {
                LocationSettingsStatusCodes.SUCCESS -> {
                }
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                    status.startResolutionForResult(this, Constants.REQUEST_LOCATION)
                } catch (e: IntentSender.SendIntentException) {
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is read, because each request here asks for a single permission.
        val permissionGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        // 103 and 998 replay the last tapped image's click so the whole permission chain runs
        // again. 999 retries the location read.
        when (requestCode) {
            Constants.REQUEST_LOCATION -> {
                if (permissionGranted) {
                    getUserLocation()
                } else {
                    Toast.makeText(this, "Please grant app permissions", Toast.LENGTH_SHORT).show()
                }
            }
            Constants.STORAGE_PERMISSION -> {
                if (permissionGranted) {
                    imageView.performClick()
                } else {
                    Toast.makeText(this, "Please grant app permissions", Toast.LENGTH_SHORT).show()
                }
            }
            Constants.CAMERA_PERMISSION -> {
                when {
                    permissionGranted -> imageView.performClick()
                    else -> Toast.makeText(this, "Please grant app permissions", Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so it also shows the leave dialog.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)

        }
    }

    /**
     * Derives url from imageName and queues an ImageUploadWorker with the path and name, which
     * runs once a network is connected. The transfer itself happens in the worker.
     */
    private fun uploadImage(imagePath: String) {
        this.url = "https://s3.amazonaws.com/example-uploads-bucket/uploads/$imageName.jpg".also { Log.e("Image Url,url", it) }
        val imageData = Data.Builder()
                .putString("KEY_IMAGE_PATH", imagePath)
                .putString("KEY_IMAGE_NAME", imageName)
                .build()
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        val imageWorkRequest = OneTimeWorkRequest.Builder(ImageUploadWorker::class.java)
                .setInputData(imageData)
                .setConstraints(constraints)
                .build()
        WorkManager.getInstance().enqueue(imageWorkRequest)
    }

    override fun onBackPressed() {
        // The positive button is labelled "No" and only dismisses. The negative button, labelled
        // "Yes", leaves the screen.
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Do you want to leave?")
        builder.setPositiveButton("No") { dialog, _ ->
            dialog.dismiss()
        }
        builder.setNegativeButton("Yes") { dialog, _ ->
            if (attendeeList.size > 0) {
                views.postImagePath = postImagePath
                views.attendeeList = attendeeList
                if (preTask) {
                    views.preImagePath = preImagePath
                    views.preImageUrl = url
                } else views.postImageUrl = url
                Log.e("Views Data", Gson().toJson(views))
                makeUpdateRequest()
                finish()
                dialog.dismiss()
            } else finish()

        }
        val dialog = builder.create()
        dialog.show()
    }

    override fun onDestroy() {
        if (::googleApiClient.isInitialized) googleApiClient.disconnect()
        super.onDestroy()
    }

    /**
     * A rotation, or the camera outliving this screen's process, makes the screen anew: the
     * session so far goes into the saved state and onCreate takes it back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("views", views)
        outState.putSerializable("attendees", attendeeList)
        outState.putBoolean("preTask", preTask)
        outState.putString("preImagePath", preImagePath)
        outState.putString("postImagePath", postImagePath)
        outState.putString("url", url)
        if (::mCurrentPhotoPath.isInitialized) {
            outState.putString("mCurrentPhotoPath", mCurrentPhotoPath)
            outState.putString("imageName", imageName)
        }
    }

    /**
     * Required by GoogleApiClient.ConnectionCallbacks. The settings check does not depend on the
     * connection callbacks, so they do nothing.
     */
    override fun onConnected(p0: Bundle?) {
    }

    override fun onConnectionSuspended(p0: Int) {
    }

    override fun onConnectionFailed(p0: ConnectionResult) {
    }
}
