package `in`.soldatia.dlview.models

import java.io.Serializable

/**
 * A category with its videos.
 */
class CategoryVideo : Serializable {
    var id: Long = 0
    var category = ""
    var videoList = ArrayList<VideoDao>()
}
