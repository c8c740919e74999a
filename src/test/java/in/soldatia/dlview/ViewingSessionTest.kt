/*
 * Drives the viewing-session screens under Robolectric: the home list, the information screen that
 * collects viewers and photos, the viewer form, the video player and the feedback sheet. Each
 * activity is built by hand from the intent the previous screen started, and its result is routed
 * back with receiveResult or callOnActivityResult, so steps must run in the order the screens
 * launch them. A camera handler is registered before each test, and the helpers play the camera by
 * writing a JPEG to the file named in the capture intent. Each test instance has its own
 * nanosecond user id, and records() uses it to pick out only the session records that test stored.
 */
package `in`.soldatia.dlview

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.work.WorkManager
import com.google.gson.Gson
import `in`.soldatia.dlview.activities.AddAttendeeActivity
import `in`.soldatia.dlview.activities.HomeActivity
import `in`.soldatia.dlview.activities.InformationActivity
import `in`.soldatia.dlview.activities.VideoActivity
import `in`.soldatia.dlview.fragments.FeedbackBottomSheet
import `in`.soldatia.dlview.models.Attendees
import `in`.soldatia.dlview.models.VideoDao
import `in`.soldatia.dlview.models.Views
import `in`.soldatia.dlview.network.ImageUploadWorker
import `in`.soldatia.dlview.network.ViewsWorker
import `in`.soldatia.dlview.storage.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class ViewingSessionTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for every test, so each test gets a distinct id; records()
     * filters on it so records left by other tests are ignored.
     */
    private val uid = System.nanoTime()

    @Before
    fun device() {
        // Gives the image-capture intent a resolving activity in Robolectric's package manager,
        // which otherwise has none registered.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "cam.Camera" } })
        SessionManager(app).apply { setUserType(1); setUserId(uid) }
    }

    private fun <T : View> Activity.v(id: Int) = findViewById<T>(id)
    private fun Activity.tap(id: Int) = v<View>(id).performClick()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun toast(t: String) = assertEquals(t, ShadowToast.getTextOfLatestToast())
    /**
     * Counts every WorkInfo tagged with the worker's class name, whatever its state; get() blocks
     * on the future.
     */
    private fun works(c: Class<*>) = WorkManager.getInstance().getWorkInfosByTag(c.name).get().size
    /**
     * Opens the information screen straight from an intent holding video 202, skipping the home
     * screen and its network load.
     */
    private fun info() = Robolectric.buildActivity(InformationActivity::class.java,
            Intent().putExtra("video", VideoDao().apply { id = 202; videoType = 1 })).setup().get()

    private fun Intent.of(c: Class<*>) = also { assertEquals(c.name, component!!.className) }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Pulls started-for-result intents one by one and drops any whose request code differs; when
     * the queue runs dry the sequence ends on null and first() throws.
     */
    private fun next(a: Activity, code: Int) = generateSequence { shadowOf(a).nextStartedActivityForResult }.first { it.requestCode == code }

    private fun row(info: Activity, i: Int): View {
        // Runs pending main-looper work first so the RecyclerView has laid out its rows; i is a
        // child index, not an adapter position.
        idle()
        return info.v<RecyclerView>(R.id.attendees_list).getChildAt(i)
    }

    /**
     * Checks that the most recent permission request used the expected code, grants it in the
     * shadow app, then replays the callback with result 0, which is
     * PackageManager.PERMISSION_GRANTED.
     */
    private fun grant(a: Activity, code: Int) {
        val r = shadowOf(a).lastRequestedPermission
        assertEquals(code, r.requestCode)
        shadowOf(app).grantPermissions(*r.requestedPermissions)
        a.onRequestPermissionsResult(code, r.requestedPermissions, intArrayOf(0))
    }

    /** The next camera request and the file that it is to write. */
    private fun camera(a: Activity) = next(a, 102).let {
        // Pairs the capture request with the file it should write: the last segment of its
        // EXTRA_OUTPUT Uri, resolved under the activity's external Pictures directory.
        it to File(a.getExternalFilesDir("Pictures"), it.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
    }

    /**
     * Writes a small 64 by 48 JPEG, standing in for the photo the camera would save.
     */
    private fun shoot(file: File) = ImageIO.write(BufferedImage(64, 48, 1), "jpg", file)

    /** Acts as the camera; checks that the picture shows and its upload is queued. */
    private fun snap(a: Activity, img: ImageView) {
        // Taken before the result is delivered so that exactly one new upload job can be asserted
        // afterwards.
        val n = works(ImageUploadWorker::class.java)
        val (f, file) = camera(a)
        shoot(file)
        shadowOf(a).receiveResult(f.intent, Activity.RESULT_OK, null)
        // The shadow bitmap records the path it was decoded from, which proves the view shows this
        // file and not some other image.
        assertTrue(shadowOf((img.drawable as BitmapDrawable).bitmap).createdFromPath.endsWith(file.name))
        assertEquals(n + 1, works(ImageUploadWorker::class.java))
    }

    /**
     * Spinner positions are passed as raw indexes; formChecksAndOccupationRule shows that 0 is the
     * unselected entry for gender and age.
     */
    private fun fill(a: Activity, name: String, gender: Int, age: Int, occ: Int = 0, other: String = "") {
        a.v<EditText>(R.id.name).setText(name)
        for ((id, i) in listOf(R.id.gender_group to gender, R.id.age_group to age, R.id.occupation_group to occ))
            a.v<Spinner>(id).setSelection(i)
        a.v<EditText>(R.id.occupation).setText(other)
        a.tap(R.id.add)
    }

    /**
     * The open lambda triggers the launch; the form must have been started with request code 101,
     * and it is built from that same intent so edit extras reach it.
     */
    private fun form(info: Activity, open: () -> Unit): Pair<Intent, AddAttendeeActivity> {
        open()
        val f = next(info, 101).intent.of(AddAttendeeActivity::class.java)
        return f to Robolectric.buildActivity(AddAttendeeActivity::class.java, f).setup().get()
    }

    /**
     * Replays the form's own result code and intent as the information screen's activity result,
     * matched by the original intent.
     */
    private fun back(info: Activity, f: Pair<Intent, AddAttendeeActivity>) =
            shadowOf(info).receiveResult(f.first, shadowOf(f.second).resultCode, shadowOf(f.second).resultIntent)

    /**
     * Adds a viewer end to end: open the form with the add button, fill and submit it, then hand
     * the result back.
     */
    private fun add(info: Activity, name: String, gender: Int, age: Int, occ: Int = 0) =
            form(info) { info.tap(R.id.add_viewer) }.also { fill(it.second, name, gender, age, occ); back(info, it) }

    private fun leave(a: Activity, yes: Boolean) {
        // Back first raises the confirmation dialog; leaving is only decided by the button
        // pressed.
        a.onBackPressed()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Do you want to leave?", shadowOf(d).message)
        // "Yes" sits on the negative button and "No" on the positive one, so the label is asserted
        // to catch a swap; idle() then runs the dismissal and any finish.
        d.getButton(if (yes) AlertDialog.BUTTON_NEGATIVE else AlertDialog.BUTTON_POSITIVE)
                .also { assertEquals(if (yes) "Yes" else "No", it.text) }.performClick()
        idle()
    }

    private fun sheet(info: InformationActivity, i: Int): View {
        // Tapping a row opens a FeedbackBottomSheet; idle() commits the fragment transaction so it
        // is the last fragment and has a view.
        row(info, i).performClick()
        idle()
        return (info.supportFragmentManager.fragments.last() as FeedbackBottomSheet).view!!
    }

    private fun answer(s: View, button: Int, say: String) {
        s.findViewById<View>(button).performClick()
        s.findViewById<EditText>(R.id.user_feedback).setText(say)
        s.findViewById<View>(R.id.submit).performClick()
    }

    /**
     * Stored records arrive as JSON objects; each is round-tripped through its string form into
     * Views so fields can be read directly.
     */
    private fun records() = storedViews().filter { it.optLong("userId") == uid }.map { Gson().fromJson(it.toString(), Views::class.java) }

    @Test
    fun sessionFromVideoTapToRecord() {
        validateNetwork()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The category list fills asynchronously from the network, so the first category's first
        // video is tapped only once it is non-empty.
        waitFor { home.categoryList.isNotEmpty() }
        idle()
        home.v<RecyclerView>(R.id.categoryList).getChildAt(0).findViewById<RecyclerView>(R.id.video_list).getChildAt(0).performClick()
        // The intent home started must target InformationActivity and is reused so its extras
        // carry the tapped video.
        val info = Robolectric.buildActivity(InformationActivity::class.java, shadowOf(home).nextStartedActivity.of(InformationActivity::class.java)).setup().get()
        toast("Gps is Enabled")
        add(info, "Asha", 2, 1)
        val pre = info.v<ImageView>(R.id.upload_pre_image)
        pre.performClick()
        // The pre-image tap asks for permissions in a fixed order, 103 then 998, before the camera
        // opens; 999 is requested only after the photo is taken.
        grant(info, 103)
        grant(info, 998)
        snap(info, pre)
        grant(info, 999)
        info.tap(R.id.submit)
        // Submit with a viewer and a pre image starts the player with request code 104.
        val play = next(info, 104)
        val video = Robolectric.buildActivity(VideoActivity::class.java, play.intent.of(VideoActivity::class.java)).setup().get()
        video.onBackPressed()
        shadowOf(info).receiveResult(play.intent, shadowOf(video).resultCode, shadowOf(video).resultIntent)
        // After playback the post-image prompt and button show, while both adding viewers and each
        // row's menu are hidden.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE), listOf(R.id.post_image_text, R.id.upload_post_image, R.id.add_viewer).map { info.v<View>(it).visibility } + row(info, 0).findViewById<View>(R.id.menu).visibility)
        val post = info.v<ImageView>(R.id.upload_post_image)
        post.performClick()
        snap(info, post)
        info.tap(R.id.submit)
        // Submitting with both photos closes the screen and hands the session off to be stored.
        assertTrue(info.isFinishing)
        waitFor(30) { records().isNotEmpty() }
        val r = records().single()
        // The stored session carries video id 102 and exactly one break point from the single
        // playback.
        assertEquals(listOf(102L, 1L), listOf(r.videoId, r.breakPointsList.size.toLong()))
        assertEquals(listOf("Asha"), r.attendeeList.map { it.name })
        assertTrue(r.preImagePath.isNotEmpty() && r.postImagePath.isNotEmpty() && r.preImagePath != r.postImagePath)
        // Both photos must reach the stubbed S3 store, whose file key is the URL path after
        // ".com/".
        waitFor(30) { listOf(r.preImageUrl, r.postImageUrl).all { File("stubs/run/s3/" + it.substringAfter(".com/")).isFile } }
    }

    @Test
    fun viewerFormAddsViewerWithPhoto() {
        val info = info()
        // The empty-list "no viewers" control opens the same form as the add button, also with
        // request code 101.
        val f = form(info) { info.tap(R.id.no_viewers) }
        val photo = f.second.v<ImageView>(R.id.photo_image)
        photo.performClick()
        grant(f.second, 103)
        grant(f.second, 998)
        snap(f.second, photo)
        fill(f.second, "Asha", 2, 1, 1)
        back(info, f)
        assertEquals("VIEWERS(1)", info.v<TextView>(R.id.viewers_count).text)
        assertEquals(View.GONE, info.v<View>(R.id.no_viewers).visibility)
        // Gender 2, age 1 and occupation 1 render as "Female | Under 18" and "Student".
        assertEquals(listOf("Asha", "Female | Under 18", "Student"), listOf(R.id.name, R.id.gender_age, R.id.occupation).map { text(row(info, 0), it) })
        val att = shadowOf(f.second).resultIntent.getSerializableExtra("attendees") as Attendees
        assertEquals(f.second.mCurrentPhotoPath, att.imagePath)
        // The photo file name starts with the upload URL's last segment without ".jpg", tying the
        // local file to its remote name.
        assertTrue(File(att.imagePath).name.startsWith(att.imageUrl.substringAfterLast('/').removeSuffix(".jpg")))
    }

    @Test
    fun cancelledCameraKeepsNoPhotoAndTheFormOutlivesTheCamera() {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA")
        val c = Robolectric.buildActivity(AddAttendeeActivity::class.java).setup()
        c.get().tap(R.id.photo_image)
        val (f, empty) = camera(c.get())
        shadowOf(c.get()).receiveResult(f.intent, Activity.RESULT_CANCELED, null)
        // A cancelled capture must leave no file behind.
        assertFalse(empty.exists())
        c.get().tap(R.id.photo_image)
        val file = camera(c.get()).second
        shoot(file)
        c.recreate() // the camera outlived the form's process
        // receiveResult cannot match the intent after recreation, so the result is delivered
        // straight by request code 102; the photo path must survive in the recreated form.
        shadowOf(c.get()).callOnActivityResult(102, Activity.RESULT_OK, null)
        fill(c.get(), "Ravi", 1, 1)
        val att = shadowOf(c.get()).resultIntent.getSerializableExtra("attendees") as Attendees
        assertEquals(file.path, att.imagePath)
        assertTrue(att.imageUrl.isNotEmpty())
    }

    @Test
    fun cancelledCameraRecreationAndLeavingBeforePlaybackKeepTheSession() {
        validateNetwork()
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA")
        val c = Robolectric.buildActivity(InformationActivity::class.java, Intent().putExtra("video", VideoDao().apply { id = 202; videoType = 1 })).setup()
        add(c.get(), "Asha", 2, 1)
        c.get().tap(R.id.upload_pre_image)
        val (f, empty) = camera(c.get())
        shadowOf(c.get()).receiveResult(f.intent, Activity.RESULT_CANCELED, null)
        assertFalse(empty.exists())
        c.get().tap(R.id.submit)
        // The cancelled capture left no pre image, so submit is refused.
        toast("Please upload PreImage ")
        c.get().tap(R.id.upload_pre_image)
        val file = camera(c.get()).second
        shoot(file)
        c.recreate() // the camera outlived the screen's process
        shadowOf(c.get()).callOnActivityResult(102, Activity.RESULT_OK, null)
        // The viewer list survives recreation.
        assertEquals("VIEWERS(1)", c.get().v<TextView>(R.id.viewers_count).text)
        leave(c.get(), true)
        waitFor(30) { records().isNotEmpty() }
        val r = records().single()
        assertEquals(listOf("Asha"), r.attendeeList.map { it.name })
        // Leaving with only a pre image still stores the session, with the local pre path kept and
        // both post fields empty.
        assertEquals(listOf(file.path, "", ""), listOf(r.preImagePath, r.postImagePath, r.postImageUrl))
        assertTrue(r.preImageUrl.endsWith(".jpg"))
    }

    @Test
    fun formChecksAndOccupationRule() {
        val a = Robolectric.buildActivity(AddAttendeeActivity::class.java).setup().get()
        fill(a, "", 1, 1)
        toast("Please Enter Name")
        fill(a, "Ravi", 0, 1)
        toast("Please Select Gender")
        fill(a, "Ravi", 1, 0)
        toast("Please Select Age Group")
        assertFalse(a.isFinishing)
        // Occupation keeps the typed "Weaver" only at position 4; position 0 gives "" and position
        // 2 gives "Farmer", whatever text is typed.
        for ((occ, want) in listOf(0 to "", 2 to "Farmer", 4 to "Weaver")) {
            val b = Robolectric.buildActivity(AddAttendeeActivity::class.java).setup().get()
            fill(b, "Ravi", 1, 1, occ, "Weaver")
            // A completed form reports result code 101, not RESULT_OK.
            assertEquals(101, shadowOf(b).resultCode)
            assertEquals(want, (shadowOf(b).resultIntent.getSerializableExtra("attendees") as Attendees).occupation)
        }
    }

    @Test
    fun submitChecksEditInPlaceAndRemove() {
        // With GPS off, opening the screen shows no toast, unlike the "Gps is Enabled" toast in
        // the full session test.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val info = info()
        assertNull(ShadowToast.getTextOfLatestToast())
        info.tap(R.id.submit)
        toast("Please Add Viewers ")
        add(info, "Asha", 2, 1)
        add(info, "Ravi", 1, 3, 3)
        info.tap(R.id.submit)
        toast("Please upload PreImage ")
        val f = form(info) {
            row(info, 1).findViewById<View>(R.id.menu).performClick()
            val m = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(m).onMenuItemClickListener.onMenuItemClick(m.menu.findItem(R.id.edit))
        }
        assertEquals("Ravi", f.second.v<EditText>(R.id.name).text.toString())
        // The edit form is prefilled from Ravi's row: gender 1, age 3, occupation 3.
        assertEquals(listOf(1, 3, 3), listOf(R.id.gender_group, R.id.age_group, R.id.occupation_group).map { f.second.v<Spinner>(it).selectedItemPosition })
        fill(f.second, "Ravi K", 1, 4)
        back(info, f)
        // Editing replaces the row in place, so the count stays at two.
        assertEquals("VIEWERS(2)", info.v<TextView>(R.id.viewers_count).text)
        assertEquals(listOf("Asha", "Ravi K | Male | Over 60"), listOf(text(row(info, 0), R.id.name), text(row(info, 1), R.id.name) + " | " + text(row(info, 1), R.id.gender_age)))
        row(info, 0).findViewById<View>(R.id.menu).performClick()
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(R.id.remove)) }
        // Removing row 0 leaves only the edited viewer.
        assertEquals(1, info.v<RecyclerView>(R.id.attendees_list).adapter!!.itemCount)
        assertEquals("Ravi K", text(row(info, 0), R.id.name))
    }

    @Test
    fun feedbackGoesToTappedRow() {
        val info = info()
        add(info, "Asha", 2, 1)
        add(info, "Ravi", 1, 3)
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA")
        info.tap(R.id.upload_pre_image)
        snap(info, info.v(R.id.upload_pre_image))
        info.tap(R.id.submit)
        val play = next(info, 104)
        // Playback returns RESULT_OK with the player's own extras echoed back.
        shadowOf(info).receiveResult(play.intent, Activity.RESULT_OK, Intent().putExtras(play.intent))
        info.tap(R.id.submit)
        // Without a post image, submit after playback is refused with this toast and the screen
        // stays open.
        toast("Please upload PreImage ")
        assertFalse(info.isFinishing)
        var s = sheet(info, 1)
        assertEquals("Ravi", text(s, R.id.name))
        answer(s, R.id.like_button, "Clear")
        assertEquals(listOf("LIKE", "Clear"), listOf(text(row(info, 1), R.id.isLike), text(row(info, 1), R.id.feedback)))
        // Feedback lands only on the tapped row; the other row's after-video area stays hidden.
        assertEquals(View.GONE, row(info, 0).findViewById<View>(R.id.after_video_layout).visibility)
        s = sheet(info, 1)
        // Reopening the sheet shows the row's saved answer.
        assertTrue(s.findViewById<RadioButton>(R.id.like_button).isChecked)
        assertEquals("Clear", text(s, R.id.user_feedback))
        answer(s, R.id.dislike_button, "Unclear")
        assertEquals(listOf("Dislike", "Unclear"), listOf(text(row(info, 1), R.id.isLike), text(row(info, 1), R.id.feedback)))
    }

    @Test
    fun backAsksBeforeLeaving() {
        val a = Robolectric.buildActivity(AddAttendeeActivity::class.java).setup().get()
        leave(a, false)
        assertFalse(a.isFinishing)
        leave(a, true)
        assertTrue(a.isFinishing)
        // Leaving the form returns RESULT_CANCELED, so no viewer is added.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
        val empty = info()
        leave(empty, true)
        assertTrue(empty.isFinishing)
        // Leaving a screen with no viewers queues no views upload, while leaving with one viewer
        // queues exactly one.
        assertEquals(0, works(ViewsWorker::class.java))
        val info = info()
        add(info, "Asha", 2, 1)
        leave(info, false)
        assertFalse(info.isFinishing)
        leave(info, true)
        assertTrue(info.isFinishing)
        assertEquals(1, works(ViewsWorker::class.java))
    }
}
