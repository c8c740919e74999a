package `in`.soldatia.dlview.network

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject

class ViewsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {

        // The "views" input is the JSON string built by WorkerRequest. The request is only queued,
        // so SUCCESS is returned before any response.
        val request = JsonObjectRequest(Request.Method.POST, "https://api.example/mobile/update/views",
                JSONObject(inputData.getString("views")),
                Response.Listener { response ->
                    Log.e("Views update response ", response.toString())
                },
                Response.ErrorListener { error ->
                    error.printStackTrace()
                })

        AppController.getInstance().addToRequestQueue(request)
        return Result.success()
    }
}
