/*
 * Tests RegisterActivity's check of private ids and its profile submit. Ids are verified only by
 * server replies, which arrive asynchronously. Server verification sets the stored verified flag
 * and user type, disables the id field and hides the verify button. Submitting writes the user to
 * the server's users.json and opens HomeActivity. The session object shares the app's stored
 * preferences with the activity, so the test reads the activity's results through it.
 */
package `in`.soldatia.dlview

import android.view.View
import android.widget.EditText
import android.widget.TextView
import `in`.soldatia.dlview.activities.HomeActivity
import `in`.soldatia.dlview.activities.RegisterActivity
import `in`.soldatia.dlview.storage.SessionManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class RegisterActivityTest : AppTest() {
    /**
     * Built on the application context, so it reads and writes the same stored values as the
     * activity.
     */
    val session = SessionManager(RuntimeEnvironment.getApplication())
    lateinit var reg: RegisterActivity

    /**
     * The email is stored before the activity opens, so the form starts with it. The click reveals
     * the id field.
     */
    fun open(email: String) {
        session.setEmail(email)
        reg = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        reg.findViewById<View>(R.id.add_dle_id).performClick()
    }

    fun set(id: Int, text: String) = reg.findViewById<EditText>(id).setText(text)
    fun click(id: Int) = reg.findViewById<View>(id).performClick()
    /**
     * Returns null while no snackbar is shown.
     */
    fun snack() = reg.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text?.toString()
    fun started() = shadowOf(reg).nextStartedActivity?.component?.className

    @Test
    fun verifiesAPrivateIdThroughTheServerAndSubmitsTheProfile() {
        // A new address each run keeps this run's entry in users.json separate from earlier ones.
        val email = "reg${System.nanoTime()}@t.example"
        open(email)
        assertEquals(View.VISIBLE, reg.findViewById<View>(R.id.dle_id_layout).visibility)
        set(R.id.dle_id, "DLE9999")
        click(R.id.verify)
        // The server refuses this id; the exact message, trailing space included, is matched.
        waitFor { snack() == "Please Enter valid private id " }
        assertFalse(session.verified)
        set(R.id.dle_id, "DLE1001")
        click(R.id.verify)
        waitFor { session.verified }
        // The verified id sets user type 1.
        assertEquals(1, session.userType)
        assertFalse(reg.findViewById<View>(R.id.dle_id).isEnabled)
        assertEquals(View.GONE, reg.findViewById<View>(R.id.verify).visibility)
        set(R.id.phone, "5551234")
        click(R.id.submit)
        waitFor { started() == HomeActivity::class.java.name }
        lateinit var user: JSONObject // read again if caught while the stand-in rewrites it
        // Parsing is retried until the file is complete and contains this run's entry.
        waitFor { runCatching { user = JSONObject(File("stubs/run/users.json").readText()).getJSONObject(email) }.isSuccess }
        assertEquals(listOf("5551234", "DLE1001", 1, session.userId),
            listOf(user.getString("phone"), user.getString("dleId"), user.getInt("userType"), user.getLong("id")))
        // After the submit, the session also holds the phone and the id.
        assertEquals(listOf("5551234", "DLE1001"), listOf(session.phone, session.dleId))
        assertTrue(reg.isFinishing)
    }

    @Test
    fun submitChecksPhoneAndIdsAndOnlyTheServerVerifiesIds() {
        open("")
        // The phone is checked first, before any id.
        click(R.id.submit)
        assertEquals("Please Enter Phone Number", ShadowToast.getTextOfLatestToast())
        set(R.id.phone, "5551234")
        set(R.id.dle_id, "gipl123")
        click(R.id.submit)
        // This id fails the local format check, so the field error is set without a server call.
        assertEquals("Please Enter valid Id", reg.findViewById<EditText>(R.id.dle_id).error)
        set(R.id.dle_id, "DLE1002")
        click(R.id.submit)
        // This id passes the local check but is refused by the server.
        waitFor { snack() == "Please enter valid private id" }
        set(R.id.dle_id, "")
        val toasts = ShadowToast.shownToastCount()
        click(R.id.submit)
        // An empty id gets a toast, and nothing is started.
        waitFor { ShadowToast.shownToastCount() > toasts }
        assertNull(started())
        set(R.id.dle_id, "GIPL007")
        click(R.id.verify)
        assertFalse(session.verified) // not before the server has answered
        waitFor { session.verified }
        // A verified id of this form sets user type 3.
        assertEquals(listOf(3, "GIPL007"), listOf(session.userType, session.dleId))
        assertFalse(reg.findViewById<View>(R.id.dle_id).isEnabled)
        open("") // the stored verification holds for the stored id alone
        set(R.id.phone, "5551234")
        set(R.id.dle_id, "DLE1002")
        // A different id needs its own verification, so the server refuses it again.
        click(R.id.submit)
        waitFor { snack() == "Please enter valid private id" }
        assertNull(started())
    }
}
