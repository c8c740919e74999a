/*
 * Tests the whole path from the login form: the toast on an empty email, the stored session, the
 * pre-filled RegisterActivity, and the drawer header in HomeActivity. The header's picture is the
 * drawable address that LoginActivity stores. The test waits until Picasso has set its drawable on
 * the icon.
 */
package `in`.soldatia.dlview

import android.os.Looper
import android.support.design.widget.NavigationView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import `in`.soldatia.dlview.activities.HomeActivity
import `in`.soldatia.dlview.activities.LoginActivity
import `in`.soldatia.dlview.activities.RegisterActivity
import `in`.soldatia.dlview.storage.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class LoginActivityTest : AppTest() {
    @Test
    fun loginStoresTheUserForProfileAndHomeAndRefusesAnEmptyEmail() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Sets one form field by its id.
        fun field(id: Int, text: String) = login.findViewById<EditText>(id).setText(text)
        field(R.id.first_name, "Ann")
        field(R.id.last_name, "Lee")
        // The names alone are not enough: a toast appears and nothing starts.
        login.findViewById<TextView>(R.id.submit).performClick()
        assertEquals("Please Enter Email", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
        field(R.id.email, "ann@t.example")
        login.findViewById<TextView>(R.id.submit).performClick()
        // A valid submit closes the form.
        assertTrue(login.isFinishing)
        val session = SessionManager(login)
        assertEquals(listOf("ann@t.example", "Ann", "Lee"), listOf(session.email, session.firstName, session.lastName))

        val next = shadowOf(login).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, next.component!!.className)
        // RegisterActivity is opened with the started intent and fills its fields from the
        // session.
        val reg = Robolectric.buildActivity(RegisterActivity::class.java, next).setup().get()
        assertEquals(listOf("Ann", "Lee", "ann@t.example"),
            listOf(R.id.first_name, R.id.last_name, R.id.email).map { reg.findViewById<EditText>(it).text.toString() })

        // A new HomeActivity builds its header from the stored first and last names.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val header = home.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        assertEquals("Ann Lee", header.findViewById<TextView>(R.id.login).text.toString())
        val icon = header.findViewById<ImageView>(R.id.profile_image)
        // Picasso delivers in batches 200 ms apart on Robolectric's clock: move it on while waiting.
        waitFor(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); icon.drawable.javaClass.simpleName == "PicassoDrawable" }
    }
}
