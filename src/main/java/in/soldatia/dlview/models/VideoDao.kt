package `in`.soldatia.dlview.models

import java.io.Serializable

/**
 * One video as listed by the server.
 */
class VideoDao : Serializable {
    var id: Long = 0
    var title = ""
    var description = ""
    var companyId: Long = 0
    var companyName = ""
    var videoUrl = ""
    var thumbnailUrl = ""
    var length = ""
    var videoType = 0
}
