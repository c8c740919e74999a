/*
 * Tests the upload and post workers through the real WorkManager. Each request carries a CONNECTED
 * constraint, which runs only after validateNetwork(). The first test finds the uploaded photo
 * where the server stores it and checks that the file is a JPEG smaller than the source. The
 * second test routes HTTPS to a dead proxy and reads each request's state from WorkManager's
 * database, expecting both workers to be queued again rather than finished.
 */
package `in`.soldatia.dlview

import org.robolectric.RuntimeEnvironment
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import `in`.soldatia.dlview.models.Views
import `in`.soldatia.dlview.network.ImageUploadWorker
import `in`.soldatia.dlview.network.ViewsWorker
import com.google.gson.Gson
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

class ImageUploadWorkerTest : AppTest() {
    /**
     * The source photo lives in the app's cache directory, which is where the worker reads it
     * from.
     */
    private val photo = File(RuntimeEnvironment.getApplication().cacheDir, "photo.jpg")

    /**
     * Enqueues the work and returns its id, for looking up its state later.
     */
    private fun enqueue(worker: Class<out androidx.work.Worker>, data: Data) = OneTimeWorkRequest.Builder(worker).setInputData(data)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
        .also { WorkManager.getInstance().enqueue(it) }.id

    /**
     * The worker reads the file path and the upload name from these two input keys.
     */
    private fun upload(name: String) = enqueue(ImageUploadWorker::class.java,
        Data.Builder().putString("KEY_IMAGE_PATH", photo.path).putString("KEY_IMAGE_NAME", name).build())

    /**
     * Writes a 1600 x 1200 JPEG at full quality, with every pixel computed from its coordinates,
     * so that any recompression in the worker should make it smaller.
     */
    init {
        val image = BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 1600) for (y in 0 until 1200) image.setRGB(x, y, (x / 8 * 0x10101) xor (y * 0x100))
        photo.parentFile.mkdirs()
        ImageIO.createImageOutputStream(photo).use { out ->
            val writer = ImageIO.getImageWritersByFormatName("jpg").next()
            writer.output = out
            // ImageIO accepts a compression quality only after the mode is set to MODE_EXPLICIT.
            writer.write(null, IIOImage(image, null, null), writer.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                compressionQuality = 1f
            })
        }
    }

    @Test
    fun compressesThePhotoAndPutsItIntoTheBucket() {
        // A fresh name for each run, so a file left over from an earlier run cannot satisfy the
        // wait.
        val name = "JPEG_test_" + System.nanoTime()
        // The stored object's key is uploads/ followed by the name and .jpg.
        val stored = File("stubs/run/s3/example-uploads-bucket/uploads/$name.jpg")
        // Without a validated network the CONNECTED constraint never lets the worker start.
        validateNetwork()
        upload(name)
        waitFor(60) { stored.isFile }
        val bytes = stored.readBytes()
        // A JPEG file begins with the bytes FF D8.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), bytes.copyOf(2))
        // The message reports both sizes if the check fails.
        assertTrue("${bytes.size} < ${photo.length()}", bytes.size < photo.length())
    }

    @Test
    fun anUploadOrViewsPostThatTheNetworkDropsIsTriedAgain() {
        validateNetwork()
        System.setProperty("https.proxyHost", "localhost") // a proxy that nothing answers: the network is gone
        System.setProperty("https.proxyPort", "9")
        try {
            val ids = listOf(upload("JPEG_lost_" + System.nanoTime()),
                enqueue(ViewsWorker::class.java, Data.Builder().putString("views", Gson().toJson(Views(1, 101, 0))).build()))
            val specs = WorkManagerImpl.getInstance()!!.workDatabase.workSpecDao() // off the main thread, as Room wants
            // Each lookup runs on the common pool and blocks until it has the row.
            val spec = { id: UUID -> CompletableFuture.supplyAsync { specs.getWorkSpec(id.toString()) }.get() }
            // Waits until each request has finished, or has run at least once and is queued again.
            waitFor(60) { ids.all { spec(it).let { s -> s.state.isFinished || s.runAttemptCount > 0 && s.state == WorkInfo.State.ENQUEUED } } }
            // ENQUEUED after a run means the worker asked for a retry, not a failure or a success.
            assertEquals(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.ENQUEUED), ids.map { spec(it).state })
        } finally {
            // Removing the proxy restores network access for the tests that follow.
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
    }
}
