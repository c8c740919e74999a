package `in`.soldatia.dlview.models

import java.io.Serializable

/**
 * One watched span of a video, in milliseconds.
 */
class BreakPoints(val start: Int, val end: Int) : Serializable {
    val difference: Int
        get() = end - start
}
