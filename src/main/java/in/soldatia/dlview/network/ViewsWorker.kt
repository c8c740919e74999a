package `in`.soldatia.dlview.network

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject

import java.util.concurrent.CountDownLatch

class ViewsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {

        // The "views" input is the JSON string built by WorkerRequest. SUCCESS is returned once the
        // server has taken the record; an error is tried again later.
        val answered = CountDownLatch(1)
        var sent = false
        val request = JsonObjectRequest(Request.Method.POST, "https://api.example/mobile/update/views",
                JSONObject(inputData.getString("views")),
                Response.Listener { response ->
                    Log.e("Views update response ", response.toString())
                    sent = true
                    answered.countDown()
                },
                Response.ErrorListener { error ->
                    error.printStackTrace()
                    answered.countDown()
                })

        AppController.getInstance().addToRequestQueue(request)
        answered.await()
        return if (sent) Result.success() else Result.retry()
    }
}
