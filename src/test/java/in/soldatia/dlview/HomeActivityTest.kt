/*
 * Tests HomeActivity's category list, its category buttons and its navigation drawer against live
 * server answers. The tap helper waits for each answer by watching for a new adapter or the empty
 * label. The answers depend on the user type stored in SessionManager, so changing it between taps
 * changes which categories come back. started() removes the activity it reports from Robolectric's
 * list of started activities, so each call sees only what was started since the previous one.
 */
package `in`.soldatia.dlview

import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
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
import java.time.Duration

class HomeActivityTest : AppTest() {
    /**
     * Collects the text of every TextView under the view, depth first, in child order.
     */
    fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString())
        else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOf()

    /**
     * Opens HomeActivity with no intent extras.
     */
    fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * Returns null when nothing has been started since the last call.
     */
    fun started(a: HomeActivity) = shadowOf(a).nextStartedActivity?.component?.className

    /** Taps a category button and waits for its answer: the listed categories, or the empty label. */
    fun HomeActivity.tap(id: Int, vararg cats: String) {
        // The current adapter is saved before the click. A different adapter object afterwards
        // shows that the reply has arrived, even when it lists the same categories.
        val list = findViewById<RecyclerView>(R.id.categoryList).adapter
        val label = findViewById<View>(R.id.no_videos)
        findViewById<View>(id).performClick()
        // Waits at most five seconds, for the label when no categories are expected or for a new
        // adapter otherwise.
        waitFor(5) { if (cats.isEmpty()) label.visibility == View.VISIBLE else findViewById<RecyclerView>(R.id.categoryList).adapter !== list }
        assertEquals(cats.toList(), categoryList.map { it.category })
        assertEquals(cats.isEmpty(), label.visibility == View.VISIBLE)
        // The list and the empty label are never shown together.
        assertEquals(if (cats.isEmpty()) View.GONE else View.VISIBLE, findViewById<View>(R.id.categoryList).visibility)
    }

    @Test
    fun splashOpensHomeListingCategoriesWithVideosForTheUserType() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // One second of clock time fires the splash timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Opens home with the exact intent the splash started.
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        val list = home.findViewById<RecyclerView>(R.id.categoryList)
        waitFor { list.childCount > 0 }
        assertEquals(listOf("Health", "Education", "Energy"), home.categoryList.map { it.category })
        // The first eight texts are the first two rows. Each row shows the category name, then the
        // title, company and length of each of its videos.
        assertEquals(listOf("Health", "Clean hands", "Good Health Co", "2:30", "Education", "Reading together", "N/A", "0:0"),
            texts(list).take(8))
        assertEquals(View.GONE, home.findViewById<View>(R.id.no_videos).visibility)
    }

    @Test
    fun categoryButtonsLoadTheirCategoryForTheUserTypeAndHomeReloads() {
        val home = home()
        waitFor { home.categoryList.isNotEmpty() }
        home.tap(R.id.home, "Health", "Education", "Energy")
        // These categories come back empty for the stored user type, so the label replaces the
        // list.
        home.tap(R.id.life_style)
        home.tap(R.id.health, "Health")
        home.tap(R.id.pollution)
        home.tap(R.id.education, "Education")
        home.tap(R.id.nutrition)
        home.tap(R.id.energy, "Energy")
        home.tap(R.id.training)
        // With user type 3, training returns a category it did not return before.
        SessionManager(home).userType = 3
        home.tap(R.id.training, "Training")
        // The reload with the new type lists a different set of categories, and the first Health
        // video changes too.
        home.tap(R.id.home, "Health", "Training")
        assertEquals("Safe water", home.categoryList[0].videoList[0].title)
        SessionManager(home).userType = 2 // a type that the server answers with an error object
        // A server error object must also leave the list hidden and the empty label showing.
        home.tap(R.id.health)
    }

    @Test
    fun drawerOpensFromToolbarAndRoutesToLoginOrProfile() {
        var home = home()
        val tb = home.findViewById<Toolbar>(R.id.toolbar)
        (0 until tb.childCount).map { tb.getChildAt(it) }.first { it is ImageButton }.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val drawer = home.findViewById<DrawerLayout>(R.id.mDrawerLayout)
        var nav = home.findViewById<NavigationView>(R.id.nav_view)
        // computeScroll steps the drawer's slide animation on each check, for up to two seconds.
        waitFor(2) { drawer.computeScroll(); drawer.isDrawerOpen(nav) }
        nav.menu.performIdentifierAction(R.id.profile, 0)
        assertEquals(RegisterActivity::class.java.name, started(home))
        // With no stored user, the header opens LoginActivity and closes home.
        nav.getHeaderView(0).performClick()
        assertEquals(LoginActivity::class.java.name, started(home))
        assertTrue(home.isFinishing)

        SessionManager(home).apply { setEmail("a@b.c"); setFirstName("Ann"); setLastName("Lee"); setPicUrl("http://api.example/media/a.jpg") }
        // A new home reads the session that was just stored. Its header then shows the full name
        // and ignores header taps, while the picture still opens the profile.
        home = home()
        nav = home.findViewById(R.id.nav_view)
        val header = nav.getHeaderView(0)
        header.performClick()
        assertEquals("Ann Lee", header.findViewById<TextView>(R.id.login).text.toString())
        assertNull(started(home))
        header.findViewById<View>(R.id.profile_image).performClick()
        assertEquals(RegisterActivity::class.java.name, started(home))
    }
}
