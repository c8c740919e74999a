/*
 * Collects one attendee's details in a form, with an optional camera photo, and returns them to
 * the caller as a serialized Attendees extra under result code 101. When started with an
 * "attendees" extra, it fills the form from it and sends the "edit" and "position" extras back
 * unchanged, so the caller can replace the entry it passed in. Tapping the photo first requests
 * storage permission, then camera permission, and then launches the camera into a file made by
 * createImageFile. A successful capture shows the picture and queues a background upload, and the
 * upload's target URL is stored with the attendee. Both the back key and the toolbar arrow ask for
 * confirmation before leaving.
 */
package `in`.soldatia.dlview.activities

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Toast
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.google.gson.Gson
import `in`.soldatia.dlview.R
import `in`.soldatia.dlview.models.Attendees
import `in`.soldatia.dlview.network.ImageUploadWorker
import `in`.soldatia.dlview.storage.SessionManager
import `in`.soldatia.dlview.utils.Constants
import `in`.soldatia.dlview.utils.Util
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class AddAttendeeActivity : AppCompatActivity() {

    private lateinit var name: EditText
    private lateinit var gender: Spinner
    private lateinit var ageGroup: Spinner
    private lateinit var occupation: EditText
    private lateinit var photoId: Spinner
    private lateinit var photoImage: ImageView
    private lateinit var occupationGroup: Spinner
    /**
     * Stays empty until a photo is captured or filled in from the caller. validateForm copies it
     * into the result as it is, so an attendee without a photo carries an empty path.
     */
    private var imagePath: String = ""
    /**
     * Comes from the attendee passed in, or is set by uploadImage after a successful capture. It
     * holds the address the upload should reach, and it is computed before the upload runs.
     */
    private var url: String = ""
    /**
     * Written by createImageFile and read in onActivityResult. Because it is lateinit, it must be
     * set before a capture result arrives, or the read throws; the saved state keeps it when the
     * screen is made anew.
     */
    lateinit var mCurrentPhotoPath: String
    /**
     * Holds the temp file's name without .jpg, and uploadImage reuses it as the remote object name,
     * so that photos taken in the same second do not share one.
     */
    private lateinit var imageName: String
    private lateinit var toolbar: Toolbar
    private lateinit var sessionManager: SessionManager
    /**
     * These default to a new entry and are overwritten only from intent extras. validateForm sends
     * them back so the caller knows which row the result belongs to.
     */
    var isEdit: Boolean = false
    var position: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_attendee)
        sessionManager = SessionManager(this)
        setupToolbar()
        name = findViewById(R.id.name)
        gender = findViewById(R.id.gender_group)
        ageGroup = findViewById(R.id.age_group)
        occupation = findViewById(R.id.occupation)
        photoId = findViewById(R.id.photo_id_group)
        photoImage = findViewById(R.id.photo_image)
        occupationGroup = findViewById(R.id.occupation_group)
        val add = findViewById<Button>(R.id.add)
        add.setOnClickListener {
            validateForm()
        }

        var att: Attendees
        // The form is filled in only when the caller passes an attendee. Each spinner is
        // positioned by matching the stored text with Util.spinnerIndex.
        if (intent != null && intent.hasExtra(Constants.ATTENDEES)) {
            att = intent.getSerializableExtra(Constants.ATTENDEES) as Attendees
            if (intent.hasExtra(Constants.EDIT))
                isEdit = intent.getBooleanExtra(Constants.EDIT, false)
            if (intent.hasExtra(Constants.POSITION))
                position = intent.getIntExtra(Constants.POSITION, 0)
            if (att != null) {
                name.setText(att.name)
                occupationGroup.setSelection(Util.spinnerIndex(occupationGroup, att.occupation))
                gender.setSelection(Util.spinnerIndex(gender, att.gender))
                ageGroup.setSelection(Util.spinnerIndex(ageGroup, att.ageGroup))
                photoId.setSelection(Util.spinnerIndex(photoId, att.photoId))
                // A path of five characters or fewer, such as the empty default, counts as no
                // photo, so the image view, path and URL are left unset.
                if (att.imagePath.length > 5) {
                    Util.setPic(photoImage, att.imagePath)
                    imagePath = att.imagePath
                    url = att.imageUrl
                }
            }
        }

        // A rotation, or the camera outliving this screen's process, makes the screen anew.
        savedInstanceState?.let { state ->
            imagePath = state.getString("imagePath", "")
            url = state.getString("url", "")
            if (imagePath.isNotEmpty()) Util.setPic(photoImage, imagePath)
            state.getString("mCurrentPhotoPath")?.let {
                mCurrentPhotoPath = it
                imageName = state.getString("imageName", "")
            }
        }

        photoImage.setOnClickListener {

            // Permissions are requested one at a time, storage first and then camera. Each grant
            // handler clicks this view again, so the chain moves to the next check until both are
            // granted and captureImage runs.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Permission is not granted
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    Constants.STORAGE_PERMISSION
                );
            } else {

                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    captureImage()
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.CAMERA),
                        Constants.CAMERA_PERMISSION
                    )

                }


            }

        }

        // Choosing an item hides the soft keyboard, which may still be open from a text field.
        gender.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                val inputManager =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(view?.windowToken, 0)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("not implemented")
            }
        }

        photoId.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                val inputManager =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(view?.windowToken, 0)

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("not implemented")
            }


        }
    }


    /**
     * Builds a prefix from the current time to the second. createTempFile then adds a unique part
     * and .jpg inside the app's external pictures directory. As side effects, the name without .jpg
     * goes to imageName and the full path to mCurrentPhotoPath, and the upload and the result
     * handler both rely on these.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File? {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_$timeStamp" + "_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        )
        imageName = image.nameWithoutExtension

        mCurrentPhotoPath = image.absolutePath
        return image
    }

    private fun captureImage() {
        var takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera starts only if some app can handle the capture intent; otherwise the tap does
        // nothing.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            // If creating the file or its URI fails, the error is caught and printed, and the
            // camera is not launched.
            try {
                photoFile = createImageFile()
                if (photoFile != null) {
                    // Continue only if the File was successfully created
                    val photoURI = FileProvider.getUriForFile(
                        this,
                        "in.soldatia.dlview.fileprovider",
                        photoFile
                    );
                    Log.e("Post Image Uri path ", photoFile.absolutePath)
                    // With EXTRA_OUTPUT, the camera app writes the full-size photo to this file
                    // provider URI, so the result intent brings back no image data.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, Constants.CAPTURE_PHOTO);
                }
            } catch (ex: Exception) {
                // Error occurred while creating the File
                ex.printStackTrace()
            }
        }

    }

    private fun validateForm() {

        // The checks run in order and stop at the first failure, showing one toast: name, then
        // gender, then age group. Position 0 of each spinner counts as no choice.
        if (TextUtils.isEmpty(name.text.toString())) {
            Toast.makeText(this, "Please Enter Name", Toast.LENGTH_SHORT).show()
        } else if (gender.selectedItemPosition == 0) {
            Toast.makeText(this, "Please Select Gender", Toast.LENGTH_SHORT).show()
        } else if (ageGroup.selectedItemPosition == 0) {
            Toast.makeText(this, "Please Select Age Group", Toast.LENGTH_SHORT).show()
        } else {
            val attendees = Attendees()
            attendees.name = name.text.toString()
            attendees.gender = gender.selectedItem.toString()
            attendees.ageGroup = ageGroup.selectedItem.toString()
            // Position 0 gives an empty occupation, and the last entry of the occupation array
            // takes the free-text field. Any other position stores that array entry. For example,
            // with a five-item array, position 4 uses the typed text and position 2 stores the
            // third entry.
            if (occupationGroup.selectedItemPosition == 0) {
                attendees.occupation = ""
            } else if (occupationGroup.selectedItemPosition == resources.getStringArray(R.array.occupation).size - 1) {
                attendees.occupation = occupation.text.toString()
            } else {
                val array = resources.getStringArray(R.array.occupation)
                attendees.occupation = array[occupationGroup.selectedItemPosition]

            }
            attendees.photoId = photoId.selectedItem.toString()
            attendees.imagePath = imagePath
            attendees.imageUrl = url
            attendees.userId = sessionManager.userId
            Log.e("attendee data ", Gson().toJson(attendees))
            val intent = Intent(this@AddAttendeeActivity, InformationActivity::class.java)
            intent.putExtra(Constants.ATTENDEES, attendees)
            intent.putExtra(Constants.EDIT, isEdit)
            intent.putExtra(Constants.POSITION, position)
            // Result code 101 is used instead of RESULT_OK. The intent carries the attendee along
            // with the unchanged edit flag and position.
            setResult(101, intent)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 102 matches the request code used in captureImage. On success, the photo is shown from
        // its file, kept as the attendee's photo and queued for upload; without a photo the empty
        // file goes and any earlier photo stays.
        if (requestCode == Constants.CAPTURE_PHOTO && resultCode == Activity.RESULT_OK) {
            Util.setPic(photoImage, mCurrentPhotoPath)
            imagePath = mCurrentPhotoPath
            uploadImage(mCurrentPhotoPath)
        } else if (requestCode == Constants.CAPTURE_PHOTO) {
            File(mCurrentPhotoPath).delete()
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("imagePath", imagePath)
        outState.putString("url", url)
        if (::mCurrentPhotoPath.isInitialized) {
            outState.putString("mCurrentPhotoPath", mCurrentPhotoPath)
            outState.putString("imageName", imageName)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 103 answers the storage request and 998 answers the camera request. Both click the photo
        // again on a grant, which restarts the permission chain from the first check. Only the
        // first result is read, because each request asks for a single permission.
        when (requestCode) {
            Constants.STORAGE_PERMISSION -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    photoImage.performClick()
                } else {
                    Toast.makeText(this, "Please grant app permissions", Toast.LENGTH_SHORT).show()
                }
            }

            Constants.CAMERA_PERMISSION -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    photoImage.performClick()
                } else {
                    Toast.makeText(this, "Please grant app permissions", Toast.LENGTH_SHORT).show()
                }
            }

            else -> {
                // Ignore all other requests.
            }
        }
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        toolbar.setTitle("Add Viewer")
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.back_arrow)
        }
    }

    /**
     * The URL is built from fixed host, bucket and folder parts plus imageName and .jpg before the
     * worker runs, so it is stored even if the upload later fails. The worker receives the local
     * path and the name, and it waits for any network connection.
     */
    private fun uploadImage(imagePath: String) {
        val HOST_BASE_URL = "https://s3.amazonaws.com/"

        val AWS_HOST = "example-uploads-bucket/"
        val UPLOADS_URI = "uploads/"
        url = HOST_BASE_URL + AWS_HOST + UPLOADS_URI + imageName + ".jpg"
        Log.e("Image Url,url", url)
        val data: Data = Data.Builder()
            .putString("KEY_IMAGE_PATH", imagePath)
            .putString("KEY_IMAGE_NAME", imageName)
            .build()
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val uploadWorkRequest: WorkRequest = OneTimeWorkRequest.Builder(ImageUploadWorker::class.java)
            .setInputData(data)
            .setConstraints(constraints)
            .build()
        // WorkManager keeps the request and runs it once the network constraint is met, even if
        // this screen has already closed.
        WorkManager.getInstance().enqueue(uploadWorkRequest)

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // The toolbar's up arrow is sent to onBackPressed, so it gets the same leave confirmation.
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Do you want to leave?")
        // The positive button is labelled No and only closes the dialog. The negative button,
        // labelled Yes, finishes the activity without setting a result.
        builder.setPositiveButton("No") { dialog: DialogInterface?, which: Int -> dialog?.dismiss() }
        builder.setNegativeButton("Yes") { dialog: DialogInterface?, which: Int ->
            finish()
            dialog?.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }
}
