/*
 * Collects a user's name, email, phone and an optional private id, fills the form from
 * SessionManager, and registers the user with the server. Checking the id takes two steps. First,
 * the verify link posts the id, and a status code of 200 stores the id and a verified flag in the
 * session. Then submit accepts a non-empty id only if that flag is set and the field text matches
 * the stored id. A successful registration stores the phone, the id and the server user id, then
 * opens HomeActivity.
 */
package `in`.soldatia.dlview.activities

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

import `in`.soldatia.dlview.R
import `in`.soldatia.dlview.customview.OverpassBoldTextView
import `in`.soldatia.dlview.network.AppController
import `in`.soldatia.dlview.storage.SessionManager
import `in`.soldatia.dlview.utils.Messages

import org.json.JSONObject

class RegisterActivity : AppCompatActivity() {
    /**
     * Holds the data that fills the form and the verified id and flag that submit compares
     * against; both requests write back to it.
     */
    private lateinit var sessionManager: SessionManager
    private lateinit var firstName: EditText
    private lateinit var lastName: EditText
    private lateinit var email: EditText
    private lateinit var phone: EditText
    private lateinit var dleId: EditText
    /**
     * Used as the anchor for Snackbars and as the source of the window token when hiding the
     * keyboard.
     */
    private lateinit var parent: CoordinatorLayout
    private lateinit var verify: OverpassBoldTextView
    private lateinit var photoImage: CircleImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        sessionManager = SessionManager(this)

        parent = findViewById(R.id.parent)
        photoImage = findViewById(R.id.photo_image)

        val addDleId: TextView = findViewById(R.id.add_dle_id)
        // Only reveals the hidden id layout. onCreate clicks this itself when a stored id exists,
        // so the listener must be attached before that point.
        addDleId.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val linearLayout: LinearLayout = findViewById(R.id.dle_id_layout)
                linearLayout.visibility = View.VISIBLE
            }
        })

        val submit: Button = findViewById(R.id.submit)
        // This listener reads phone and dleId, which are assigned further down; that works because
        // a click can only arrive after onCreate returns.
        submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Checks run in order: a missing phone stops everything, an empty id registers at
                // once with userType 0, and any other id must pass the GIPL rule and match the
                // verified session id.
                when {
                    TextUtils.isEmpty(phone.text.toString()) -> {
                        Toast.makeText(this@RegisterActivity, Messages.ENTER_PHONE_NO, Toast.LENGTH_SHORT).show()
                    }
                    TextUtils.isEmpty(dleId.text.toString()) -> {
                        makeRegisterRequest()
                    }
                    else -> {
                        // Ids containing "GIPL" are only accepted when they are exactly "GIPL007"
                        if (dleId.text.toString().toUpperCase().contains("GIPL") && dleId.text.toString() != "GIPL007") {
                            dleId.error = "Please Enter valid Id"
                        } else {
                            // The stored flag counts only for the id that was verified
                            if (sessionManager.verified && dleId.text.toString() == sessionManager.dleId) {
                                makeRegisterRequest()
                            } else {
                                val snack = Snackbar.make(parent, "Please enter valid private id", Snackbar.LENGTH_INDEFINITE)
                                snack.setAction("Dismiss", object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        snack.dismiss()
                                    }

                                }).show()
                            }
                        }
                    }
                }
            }

        })

        verify = findViewById(R.id.verify)
        verify.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Hides the soft keyboard before the request goes out; an empty id sends nothing
                // and shows no message.
                val imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(parent.windowToken, 0)
                if (!TextUtils.isEmpty(dleId.text.toString())) {
                    // Every id, GIPL007 too, is verified by the server
                    dleVerifyRequest()
                }
            }
        })

        firstName = findViewById(R.id.first_name)
        lastName = findViewById(R.id.last_name)
        email = findViewById(R.id.email)

        phone = findViewById(R.id.phone)
        dleId = findViewById(R.id.dle_id)

        firstName.setText(sessionManager.firstName)
        lastName.setText(sessionManager.lastName)
        email.setText(sessionManager.email)
        if (!TextUtils.isEmpty(sessionManager.getPhone())) {
            phone.setText(sessionManager.getPhone())
        }

        if (!TextUtils.isEmpty(sessionManager.picUrl)) {
            Glide.with(this).load(sessionManager.picUrl).apply(RequestOptions.placeholderOf(R.drawable.dl_icon)).into(findViewById<ImageView>(R.id.photo_image))
        }

        // A stored id is shown as already verified: the layout is revealed, the id filled in,
        // verify hidden and a tick drawn. The field stays enabled, so editing it makes the submit
        // check fail until the id is verified again.
        if (!TextUtils.isEmpty(sessionManager.dleId)) {
            addDleId.performClick()
            dleId.setText(sessionManager.dleId)
            verify.setVisibility(View.GONE)
            dleId.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.tick), null)
        }

    }

    /**
     * Posts the entered id under the key uuId. If the code is 200, it locks the field, hides
     * verify, shows a tick and saves userType, the id and the verified flag. Any other code shows
     * a Snackbar that stays until dismissed; a network error only shows a Toast, so the user can
     * retry.
     */
    private fun dleVerifyRequest() {
        val params = JSONObject()
        params.put("uuId", dleId.text.toString())

        Log.e(" Verify Request Params", params.toString())

        val request = JsonObjectRequest(Request.Method.POST, "http://api.example/mobile/uuid/verify/v1", params, object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject?) {
                Log.e("Verify DLe Response ", response.toString())
                // Here status must be a nested object with an integer code, while the login
                // response reads status as a string.
                val statusObject = response!!.getJSONObject("status")
                if (statusObject.has("code") && statusObject.getInt("code") == 200) {
                    dleId.isEnabled = false
                    verify.text = "Verified"
                    verify.setVisibility(View.GONE)
                    verify.setClickable(false)
                    dleId.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.tick), null)
                    // Uses the same mapping as makeRegisterRequest: exactly GIPL007 gives 3, and
                    // any other id gives 1.
                    sessionManager.userType = if (dleId.text.toString() == "GIPL007") 3 else 1
                    sessionManager.setDleId(dleId.text.toString())
                    sessionManager.setVerified(true)
                } else {
                    val snack = Snackbar.make(parent, "Please Enter valid private id ", Snackbar.LENGTH_INDEFINITE)
                    snack.setAction("Dismiss", object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            snack.dismiss()
                        }
                    }).show()
                }

            }

        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                error!!.printStackTrace()
                Toast.makeText(this@RegisterActivity, Messages.NETWORK_ERROR, Toast.LENGTH_SHORT).show()
            }

        })

        // Volley delivers the callbacks on the main thread, so the view changes above run there.
        AppController.getInstance().addToRequestQueue(request)
    }


    /**
     * Sends the form as JSON together with the session photo URL. userType follows the id. An
     * empty id posts dleId "" and userType 0 and leaves the session userType untouched. "GIPL007"
     * gives 3. Anything else gives 1; for example, "ABC12" posts 1 and stores 1 in the session.
     */
    private fun makeRegisterRequest() {

        val params = JSONObject()
        params.put("firstName", firstName.text.toString())
        params.put("lastName", lastName.text.toString())
        params.put("email", email.text.toString())
        params.put("phone", phone.text.toString())
        params.put("picUrl", sessionManager.picUrl)
        if (TextUtils.isEmpty(dleId.text.toString())) {
            params.put("dleId", "")
            params.put("userType", 0)
        } else {
            params.put("dleId", dleId.text.toString())
            if (dleId.text.toString() == "GIPL007") {
                params.put("userType", 3)
                sessionManager.userType = 3
            } else {
                params.put("userType", 1)
                sessionManager.userType = 1
            }

        }


        Log.e(" Request params ", params.toString())

        val request = JsonObjectRequest(Request.Method.POST, "http://api.example/mobile/login/v1", params, object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject?) {
                Log.e("Response", response.toString())
                // The fail check ignores case, so "FAIL" also counts; any other response, even one
                // without status, takes the success path.
                if (response!!.has("status") && response.getString("status").equals("fail", true)) {
                    Toast.makeText(this@RegisterActivity, "Registration failed, please try again", Toast.LENGTH_SHORT).show()
                } else {
                    sessionManager.setPhone(phone.text.toString())
                    // The current id text is stored even when empty, replacing any stored id; the
                    // server's id field is read as a long for the user id.
                    sessionManager.setDleId(dleId.text.toString())
                    sessionManager.setUserId(response.getLong("id"))
                    val intent = Intent(this@RegisterActivity, HomeActivity::class.java)
                    startActivity(intent)
                    // Finishing removes this screen from the back stack, so Back from HomeActivity
                    // does not return here.
                    finish()
                }
            }

        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                // A failure changes no session state, so the same form can be submitted again.
                error!!.printStackTrace()
                Toast.makeText(this@RegisterActivity, Messages.NETWORK_ERROR, Toast.LENGTH_SHORT).show()
            }

        })

        AppController.getInstance().addToRequestQueue(request)
        Log.e("Register Object ", params.toString())

    }
}
