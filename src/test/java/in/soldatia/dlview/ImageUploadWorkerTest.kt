package `in`.soldatia.dlview

import org.robolectric.RuntimeEnvironment
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import `in`.soldatia.dlview.network.ImageUploadWorker
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

class ImageUploadWorkerTest : AppTest() {
    @Test
    fun compressesThePhotoAndPutsItIntoTheBucket() {
        val context = RuntimeEnvironment.getApplication()
        val photo = File(context.cacheDir, "photo.jpg")
        val image = BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 1600) for (y in 0 until 1200) image.setRGB(x, y, (x / 8 * 0x10101) xor (y * 0x100))
        ImageIO.createImageOutputStream(photo).use { out ->
            val writer = ImageIO.getImageWritersByFormatName("jpg").next()
            writer.output = out
            writer.write(null, IIOImage(image, null, null), writer.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                compressionQuality = 1f
            })
        }
        val name = "JPEG_test_" + System.nanoTime()
        val stored = File("stubs/run/s3/example-uploads-bucket/uploads/$name.jpg")

        validateNetwork()
        WorkManager.getInstance().enqueue(OneTimeWorkRequest.Builder(ImageUploadWorker::class.java)
            .setInputData(Data.Builder().putString("KEY_IMAGE_PATH", photo.path).putString("KEY_IMAGE_NAME", name).build())
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build())

        waitFor(60) { stored.isFile }
        val bytes = stored.readBytes()
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), bytes.copyOf(2))
        assertTrue("${bytes.size} < ${photo.length()}", bytes.size < photo.length())
    }
}
