/*
 * Shows a drawer-based home screen that loads videos grouped by category from a remote POST
 * endpoint and lists them in a RecyclerView. On create it wires eight category radio buttons to
 * onClick, sets up the toolbar and fetches the default list. The home button fetches that same
 * default list again, while the other buttons send a category id. Both request paths hand the JSON
 * body to parseData, which rebuilds the shared categoryList and then shows either the list or the
 * empty-state label. The drawer header and its profile image route to the login or registration
 * screen, depending on whether the session holds an email.
 */
package `in`.soldatia.dlview.activities

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.TypefaceSpan
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import `in`.soldatia.dlview.R
import `in`.soldatia.dlview.adapter.CategoryAdapter
import `in`.soldatia.dlview.customview.OverpassBoldTextView
import `in`.soldatia.dlview.models.CategoryVideo
import `in`.soldatia.dlview.models.VideoDao
import `in`.soldatia.dlview.network.AppController
import `in`.soldatia.dlview.storage.SessionManager
import `in`.soldatia.dlview.utils.Messages
import `in`.soldatia.dlview.utils.CategoryEnum

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HomeActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Routes a tap on one of the eight category radio buttons to getVideo; any other view id,
     * including a null view, only shows a short toast.
     */
    override fun onClick(view: View?) {
        when (view?.id){
            R.id.home -> getVideo(CategoryEnum.HOME)
            R.id.health -> getVideo(CategoryEnum.HEALTH)
            R.id.education -> getVideo(CategoryEnum.EDUCATION)
            R.id.energy -> getVideo(CategoryEnum.ENERGY)
            R.id.life_style -> getVideo(CategoryEnum.LIFESTYLE)
            R.id.pollution -> getVideo(CategoryEnum.POLLUTION)
            R.id.nutrition -> getVideo(CategoryEnum.NUTRITION)
            R.id.training -> getVideo(CategoryEnum.TRAINING)
            else -> Toast.makeText(this,"Not a valid selection",Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * HOME maps to the unfiltered request used at startup, which carries only the user type; every
     * other value sends its numVal as categoryId.
     */
    private fun getVideo(category: CategoryEnum) {
        when(category){
            CategoryEnum.HOME -> getVideoList()
            else -> getVideoListByCategory(category)
        }
    }

    private  fun getVideoListByCategory(category: CategoryEnum){
        // An anonymous StringRequest subclass, so that getParams can supply form fields; category
        // and sessionManager are captured and read only when Volley builds the body.
        val request = object : StringRequest(
            Request.Method.POST,
            "http://api.example/mobile/get/video/category",
            Response.Listener { response ->
                Log.e(TAG," Response By Category : "+response)
                parseData(response)
            },
            Response.ErrorListener{
                // A network or server error keeps whatever the screen showed before.
                it.printStackTrace()
                Toast.makeText(this@HomeActivity, Messages.NETWORK_ERROR, Toast.LENGTH_SHORT).show()
            }

        ){
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String,String>()
                // Example: a category whose numVal is 3 is posted as the form field categoryId=3.
                params.put("categoryId",category.numVal.toString())
                params.put("userType",sessionManager.userType.toString())
                Log.e("Video category params",params.toString())
               return params
            }
        }

        // A 30000 ms timeout, zero retries and a zero backoff multiplier, so a slow request fails
        // once after 30 seconds instead of being sent again.
        request.retryPolicy = DefaultRetryPolicy(
            30000,
            0,
            0f
        )
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request)
    }


    /**
     * Set first thing in onCreate; the request parameter builders and click handlers read the user
     * type, email, names and picture URL from it.
     */
    private lateinit var sessionManager: SessionManager

    val TAG = HomeActivity::class.java.simpleName
    /**
     * Holds the result of the last parse: parseData clears and refills it, and the adapter built
     * in setupCategoryListView is given this same list.
     */
    val categoryList = arrayListOf<CategoryVideo>()
    /**
     * Looked up again on every parseData call rather than once in onCreate.
     */
    private lateinit var noVideosList: OverpassBoldTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Must run before getVideoList below, because the request's parameters read
        // sessionManager.userType.
        sessionManager = SessionManager(this)
        // Assigned before setupToolbar and the navigation listener, so the drawer exists when
        // either of them opens or closes it.
        mDrawerLayout = findViewById(R.id.mDrawerLayout)
        val homeButton: RadioButton = findViewById(R.id.home)
        val healthButton: RadioButton = findViewById(R.id.health)
        val educationButton: RadioButton = findViewById(R.id.education)
        val energyButton: RadioButton = findViewById(R.id.energy)
        val lifeStyleButton: RadioButton = findViewById(R.id.life_style)
        val pollutionButton: RadioButton = findViewById(R.id.pollution)
        val nutritionButton: RadioButton = findViewById(R.id.nutrition)
        val trainingButton: RadioButton = findViewById(R.id.training)

        // All eight buttons share the activity's onClick, which dispatches on the view id.
        homeButton.setOnClickListener(this)
        healthButton.setOnClickListener(this)
        educationButton.setOnClickListener(this)
        energyButton.setOnClickListener(this)
        lifeStyleButton.setOnClickListener(this)
        pollutionButton.setOnClickListener(this)
        nutritionButton.setOnClickListener(this)
        trainingButton.setOnClickListener(this)
        setupToolbar()
        getVideoList()

       val navigationView: NavigationView = findViewById(R.id.nav_view)
        // Index 0 is the first header view inflated into the navigation drawer.
        val headerView = navigationView.getHeaderView(0)
        val icon = headerView.findViewById<CircleImageView>(R.id.profile_image)
        val login = headerView.findViewById<TextView>(R.id.login)
        // With no stored email, the header opens LoginActivity and finishes this activity, so back
        // does not return here; with an email it only refreshes the displayed name.
        headerView.setOnClickListener {
            if(TextUtils.isEmpty(sessionManager.email)) {
                val intent = Intent(this,LoginActivity::class.java)
                startActivity(intent)
                finish()
            }else{
                login.text = sessionManager.firstName+" "+sessionManager.lastName
            }
        }

        // The logged-in state is judged only by a non-empty email; only then are the name, the
        // picture and the image's tap handler for RegisterActivity set up.
        if(!TextUtils.isEmpty(sessionManager.email)) {
            login.text = sessionManager.firstName+" "+sessionManager.lastName
            Picasso.get().load(sessionManager.picUrl)
                .placeholder(R.drawable.dlview_logo_icon).into(
                    icon
                )

            icon.setOnClickListener {
                val intent = Intent(this,RegisterActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
       setCustomMenuFonts(navigationView)
        navigationView.setNavigationItemSelectedListener { menuItem ->
            // set item as selected to persist highlight
            menuItem.isChecked = true
            // Only the profile item opens a screen, and it does not finish this activity; every
            // other item just closes the drawer.
            when(menuItem.itemId){
                R.id.profile -> {
                    val intent = Intent(this,RegisterActivity::class.java)
                    startActivity(intent)
                }


            }

            // close drawer when item is tapped
            mDrawerLayout.closeDrawers()

            // Returning true keeps the tapped item shown as selected.
            true
        }
    }

    private fun getVideoList() {
        makeVideoRequest()
    }
   private lateinit var mDrawerLayout:DrawerLayout
    /**
     * Rebuilds each menu title as a SpannableString with one TypefaceSpan covering it from index 0
     * to its full length.
     */
    private fun setCustomMenuFonts(navigationView: NavigationView) {
        val m = navigationView.menu
        for (i in 0 until m.size()) {
            val mi = m.getItem(i)

            val newMi = SpannableString(mi.title)
            newMi.setSpan(TypefaceSpan("fonts/overpass_bold.ttf"),0,newMi.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            mi.title = newMi
        }
    }

    private fun setupCategoryListView(){
       val categoryListView: RecyclerView = findViewById(R.id.categoryList)
        categoryListView.layoutManager = LinearLayoutManager(this)
        // A new adapter is created on every parse that yields categories, rather than an existing
        // one being notified.
        categoryListView.adapter = CategoryAdapter(categoryList,this)
        categoryListView.visibility = View.VISIBLE
    }

    private fun setupToolbar(){
        val toolBar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolBar)
        val actionbar = supportActionBar
        // The up indicator is replaced with the drawer icon; its taps arrive in
        // onOptionsItemSelected as android.R.id.home.
        actionbar?.setDisplayHomeAsUpEnabled(true)
        actionbar?.setHomeAsUpIndicator(R.drawable.nav_button)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
       return when(item?.itemId){
            // This is the platform android.R.id.home, not the app's R.id.home radio button handled
            // in onClick.
            android.R.id.home -> {
                mDrawerLayout.openDrawer(GravityCompat.START)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Default list: only the session user type is posted, under the field name videoType.
     */
    private fun makeVideoRequest() {
     val request = object : StringRequest(
         Request.Method.POST,
         "http://api.example/mobile/get/video/videoType",
        Response.Listener { response ->
            Log.e(TAG, "/post request OK! Response: $response")
            parseData(response)
        },
        Response.ErrorListener{
            it.printStackTrace()
            Toast.makeText(this@HomeActivity, Messages.NETWORK_ERROR, Toast.LENGTH_SHORT).show()
        }){
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String,String>()
                params.put("videoType",sessionManager.userType.toString())
                return  params
            }
        }
        request.retryPolicy = DefaultRetryPolicy(
            30000,
            0,
            0f
        )
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request)
    }

    private fun parseData(response: String) {
        // Cleared first, so each response replaces the previous list instead of appending to it.
        categoryList.clear()
        // The body must be a JSON array of category objects, each with id, category and videoList;
        // any other answer, or a missing required key, leaves no categories to show.
        try {
            val array = JSONArray(response)
            for(i in 0 until array.length()){
                val categoryObject = array.getJSONObject(i)
                val categoryVideo = CategoryVideo()
                categoryVideo.id = categoryObject.getLong("id")
                categoryVideo.category =  categoryObject.getString("category")
                val videoList = categoryObject.getJSONArray("videoList")
                // Categories with an empty videoList are dropped, so they never appear as rows.
                if(videoList.length() >0){
                    Log.e("Video count  ",videoList.length().toString())
                    val videoDaoList = arrayListOf<VideoDao>()
                    // Required fields use the throwing getters, while companyId, companyName,
                    // thuumbnailUrl and length are read only when present and not JSON null.
                    for(i in 0 until videoList.length()){
                        val videoObject = videoList.getJSONObject(i)
                        val videoDao = VideoDao()
                        videoDao.id = videoObject.getLong("id")
                        videoDao.title = videoObject.getString("title")
                        videoDao.description = videoObject.getString("description")
                        if(videoObject.has("companyId") && !videoObject.isNull("companyId"))
                            videoDao.companyId = videoObject.getLong("companyId")
                        if(videoObject.has("companyName") && !videoObject.isNull("companyName"))
                            videoDao.companyName = videoObject.getString("companyName")
                        else{
                            // Missing optional values fall back to defaults: a video without
                            // companyName gets N/A, and one without length gets 0:0; companyId and
                            // thuumbnailUrl keep the values VideoDao starts with.
                            videoDao.companyName = "N/A"
                        }
                        videoDao.videoUrl = videoObject.getString("videoUrl")
                        if(videoObject.has("thuumbnailUrl") && !videoObject.isNull("thuumbnailUrl"))
                            videoDao.thumbnailUrl = videoObject.getString("thuumbnailUrl")
                        if(videoObject.has("length") && !videoObject.isNull("length"))
                            videoDao.length = videoObject.getString("length")
                        else{
                            videoDao.length = "0:0"
                        }
                        videoDao.videoType = videoObject.getInt("videoType")
                        videoDaoList.add(videoDao)
                    }
                    categoryVideo.videoList = videoDaoList
                    this.categoryList.add(categoryVideo)
                }

            }
        } catch (e: JSONException) {
            e.printStackTrace()
            categoryList.clear()
        }

        Log.e("PArse Response ", Gson().toJson(categoryList))
        noVideosList = findViewById(R.id.no_videos)
        // Example: if two categories arrive and only one has videos, the size is 1, so the empty
        // label is hidden and the list is shown; if every category is empty, the size is 0 and
        // only the label is shown.
        if(categoryList.size>0){
            noVideosList.visibility = View.GONE
            setupCategoryListView()
        }else{
            noVideosList.visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.categoryList).visibility = View.GONE
        }
    }


}
