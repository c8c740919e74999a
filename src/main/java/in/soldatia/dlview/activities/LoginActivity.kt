/*
 * Collects names and an email but requires only the email: a blank email shows a toast and keeps
 * the form open, while anything else is written to SessionManager before moving on.
 * RegisterActivity and HomeActivity read these stored values back later, as the tests show through
 * the pre-filled fields and the drawer header.
 */
package `in`.soldatia.dlview.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import `in`.soldatia.dlview.R
import `in`.soldatia.dlview.storage.SessionManager

/**
 * Sign-in form: stores the email and names with the app logo as the picture, then opens
 * RegisterActivity.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val firstName: EditText = findViewById(R.id.first_name)
        val lastName: EditText = findViewById(R.id.last_name)
        val email: EditText = findViewById(R.id.email)
        val submit: Button = findViewById(R.id.submit)
        submit.setOnClickListener {
            // Only the email is checked, so empty first or last names are stored as empty strings.
            // A single space passes as an email, because isEmpty tests only the length.
            if (TextUtils.isEmpty(email.text.toString())) {
                Toast.makeText(this, "Please Enter Email", Toast.LENGTH_SHORT).show()
            } else {
                // Each tap makes a new SessionManager; the stored values outlive this activity.
                val sessionManager = SessionManager(this)
                sessionManager.setEmail(email.text.toString())
                sessionManager.setFirstName(firstName.text.toString())
                sessionManager.setLastName(lastName.text.toString())
                // Home hands picUrl to Picasso, which refuses an empty one.
                sessionManager.setPicUrl("android.resource://$packageName/drawable/" +
                        resources.getResourceEntryName(R.drawable.dlview_logo_icon))
                // Calling finish() after startActivity removes the form from the back stack, so
                // Back in RegisterActivity does not return here.
                startActivity(Intent(this, RegisterActivity::class.java))
                finish()
            }
        }
    }
}
