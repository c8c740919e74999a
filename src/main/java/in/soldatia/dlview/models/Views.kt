package `in`.soldatia.dlview.models

import java.io.Serializable

/**
 * The record of one viewing of a video: who watched, which spans, and for a session the viewers,
 * the photos and the places before and after.
 */
class Views(var userId: Long = 0, var videoId: Long = 0, var videoType: Int = 0) : Serializable {
    var attendeeList = ArrayList<Attendees>()
    var breakPointsList = ArrayList<BreakPoints>()
    var lat = 0.0
    var lng = 0.0
    var postLat = 0.0
    var postLng = 0.0
    var preImagePath = ""
    var preImageUrl = ""
    var postImagePath = ""
    var postImageUrl = ""
}
