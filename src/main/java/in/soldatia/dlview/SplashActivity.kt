/*
 * Shows the main layout for one second, then opens the home screen and closes itself. A countdown
 * timer drives the delay, and all of its work happens in onFinish.
 */
package `in`.soldatia.dlview

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.app.AppCompatActivity
import android.util.Log
import `in`.soldatia.dlview.activities.HomeActivity

class SplashActivity : AppCompatActivity() {

    var TAG: String = SplashActivity::class.java.simpleName
    private var timer: CountDownTimer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        timer = object : CountDownTimer(1000, 5000) {

            //  1000  - total time of the counter in milliseconds.

            //  5000  - tick interval in milliseconds; longer than the total, so no tick fires before onFinish.

            override fun onTick(millisUntilFinished: Long) {
                // No need to use this.
            }


            override fun onFinish() {
                Log.e(TAG ,"On finished");
                val mainIntent = Intent(this@SplashActivity, HomeActivity::class.java)
                startActivity(mainIntent)
                // Finishing here means pressing back from the home screen leaves the app instead
                // of coming back to this screen.
                finish()
            }
        }.start()// To start  counter.
    }

    // Back or a rotation destroys this screen: its timer must not open home after that.
    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }
}
