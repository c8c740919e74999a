/*
 * Schedules a one-time ViewsWorker run that receives a Views record as Gson JSON under the "views"
 * key and runs only when a network connection is present. Each call enqueues a separate request,
 * with no uniqueness or deduplication.
 */
package `in`.soldatia.dlview.network

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.gson.Gson

import `in`.soldatia.dlview.models.Views

class WorkerRequest {
    fun makeUpdateRequest(views: Views) {
        val data = Data.Builder()
        data.putString("views", Gson().toJson(views))

        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        val request = OneTimeWorkRequest.Builder(ViewsWorker::class.java)
                .setInputData(data.build())
                .setConstraints(constraints)
                .build()
        WorkManager.getInstance().enqueue(request)
    }
}
