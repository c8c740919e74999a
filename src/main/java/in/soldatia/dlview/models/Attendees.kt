package `in`.soldatia.dlview.models

import java.io.Serializable

/**
 * One viewer of a session and the feedback given after the video; isLike is 1 for like, 0 for
 * dislike.
 */
class Attendees : Serializable {
    var name = ""
    var gender = ""
    var ageGroup = ""
    var occupation = ""
    var photoId = ""
    var imagePath = ""
    var imageUrl = ""
    var userId: Long = 0
    var isLike = 0
    var feedback = ""
    var isShow = false
}
