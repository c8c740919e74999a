/*
 * A WorkManager worker that compresses an image file with Compressor and uploads it to S3 through
 * TransferUtility. The file path and name come from its input data under KEY_IMAGE_PATH and
 * KEY_IMAGE_NAME. doWork passes the path to uploadWithTransferUtility, which blocks the worker
 * thread, polling until the transfer ends. A completed transfer maps to success and any other
 * outcome to retry.
 */
package `in`.soldatia.dlview.network

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client

import id.zelory.compressor.Compressor

import java.io.File

class ImageUploadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    /**
     * These keys are instance properties, so enqueuing code has to repeat the same strings when it
     * builds the input Data.
     */
    val KEY_IMAGE_PATH = "KEY_IMAGE_PATH"
    val KEY_IMAGE_NAME = "KEY_IMAGE_NAME"


    override fun doWork(): Result {
        Log.e("Image path url ", inputData.getString(KEY_IMAGE_PATH) + " ")

        val uploaded = uploadWithTransferUtility(inputData.getString(KEY_IMAGE_PATH))
        // SUCCESS is returned once the transfer has completed; a failed one is tried again later.
        return if (uploaded) Result.success() else Result.retry()
    }



    fun uploadWithTransferUtility(path: String?): Boolean {

        // Built anew for each upload from the AWSMobileClient singleton's configuration and
        // credentials provider.
        val transferUtility = TransferUtility.builder()
            .context(applicationContext)
            .awsConfiguration(AWSMobileClient.getInstance().configuration)
            .s3Client(AmazonS3Client(AWSMobileClient.getInstance().credentialsProvider))
            .build()

        Log.e("Image name ", inputData.getString(KEY_IMAGE_NAME))

        val file = File(path)
        Log.e("File size ", (file.length() / 1024).toString())

        // The compressed copy is uploaded, not the original. Sizes are logged in KiB by integer
        // division, so 2500 bytes logs 2.
        val compressedImageFile = Compressor(applicationContext).compressToFile(file)
        Log.e("Compressed File Size ", (compressedImageFile.length() / 1024).toString())

        val uploadObserver = transferUtility.upload(
            "uploads/" + inputData.getString(KEY_IMAGE_NAME) + ".jpg",
            compressedImageFile)

        // Attach a listener to the observer to get state update and progress notifications
        uploadObserver.setTransferListener(object : TransferListener {

            override fun onStateChanged(id: Int, state: TransferState) {
                if (TransferState.COMPLETED == state) {

                }
            }

            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                // For example, 512 of 2048 bytes gives 25.0, logged as 25. A zero total yields
                // NaN, which toInt turns into 0.
                val percentDone = (bytesCurrent.toDouble() / bytesTotal.toDouble() * 100.0).toInt()

                Log.d(
                    "Image  Upload Worker",
                    "UPLOAD - - ID: $id, percent done = $percentDone"
                )
            }

            // The error is only logged here; the result is decided by the state the loop below
            // reads.
            override fun onError(id: Int, ex: Exception) {
                Log.d("Image Upload Worker", "UPLOAD ERROR - - ID: $id - - EX: " + ex.message)
            }
        })

        // The transfer's end is awaited here, on the worker's thread.
        while (!isStopped && uploadObserver.state !in listOf(TransferState.COMPLETED, TransferState.FAILED, TransferState.CANCELED)) {
            // Checks every 100 ms, with refresh reloading the observer's state. If WorkManager
            // stops the worker, the loop ends early, the state is not COMPLETED, and false is
            // returned.
            Thread.sleep(100)
            uploadObserver.refresh()
        }
        return TransferState.COMPLETED == uploadObserver.state
    }
}
