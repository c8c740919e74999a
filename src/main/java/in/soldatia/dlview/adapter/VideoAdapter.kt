/*
 * Binds VideoDao items into rows with title, company name, length and a Glide-loaded thumbnail.
 * Tapping either the row or the thumbnail calls playVideo. playVideo reads the user type from the
 * adapter's SessionManager and chooses between two screens. It opens VideoActivity with the video
 * and a Views record, or opens InformationActivity with only the video.
 */
package `in`.soldatia.dlview.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import `in`.soldatia.dlview.R
import `in`.soldatia.dlview.activities.VideoActivity
import `in`.soldatia.dlview.activities.InformationActivity
import `in`.soldatia.dlview.customview.OverpassBoldTextView
import `in`.soldatia.dlview.customview.OverpassExtraLightTextView
import `in`.soldatia.dlview.models.VideoDao
import `in`.soldatia.dlview.models.Views
import `in`.soldatia.dlview.storage.SessionManager
import `in`.soldatia.dlview.utils.Constants

class VideoAdapter(val videoList: ArrayList<VideoDao>, val context: Context) : RecyclerView.Adapter<VideoAdapter.ViewHolder>() {

    /**
     * Built once, when the adapter is constructed, from the same context, and read again on every
     * tap.
     */
    val sessionManager = SessionManager(context)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoAdapter.ViewHolder {
        return ViewHolder(
                LayoutInflater.from(context).inflate(R.layout.single_row_video, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return videoList.size
    }

    override fun onBindViewHolder(holder: VideoAdapter.ViewHolder, position: Int) {
        val videoDao = videoList[position]
        holder.title.text = videoDao.title
        holder.companyName.text = videoDao.companyName
        holder.length.text = videoDao.length

        // The row and the thumbnail both call playVideo, so tapping either area starts the same
        // flow.
        holder.videoView.setOnClickListener(object : View.OnClickListener {
            override public fun onClick(v: View) {
                playVideo(videoDao)
            }
        })
        holder.imageThumbnails.setOnClickListener(object : View.OnClickListener {
            override public fun onClick(v: View) {
                playVideo(videoDao)

            }
        })
        // bringToFront raises the play icon in its parent's drawing order so it stays visible over
        // the thumbnail.
        holder.playIcon.bringToFront()
        // An empty or null thumbnail URL skips the load and clears what a recycled row showed.
        if(!TextUtils.isEmpty(videoDao.thumbnailUrl))
            // DiskCacheStrategy.ALL keeps both the source and the transformed image on disk, so
            // rebinding a row reuses the cached thumbnail.
            Glide.with(context).load(videoDao.thumbnailUrl).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(holder.imageThumbnails)
        else
            Glide.with(context).clear(holder.imageThumbnails)
    }

    // User type 0 plays the video directly; others first go through the information screen
    private fun playVideo(videoDao: VideoDao) {
        if (sessionManager.getUserType()==0){
            val intent = Intent(context, VideoActivity::class.java)
            intent.putExtra(Constants.VIDEO, videoDao)
            // The Views record pairs the current user's id with this video's id and type.
            intent.putExtra(Constants.VIEW, Views(sessionManager.getUserId(),videoDao.id,videoDao.videoType))
            context.startActivity(intent)
        }else{
            val intent = Intent(context, InformationActivity::class.java)
            intent.putExtra(Constants.VIDEO, videoDao)
            context.startActivity(intent)
        }
    }

    /**
     * The root view is kept as a property, while the child views are looked up once when the
     * holder is created.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val title: OverpassBoldTextView = view.findViewById(R.id.title)
        val videoView: LinearLayout = view.findViewById(R.id.video_view)
        val imageThumbnails: ImageView = view.findViewById(R.id.image_thumbnail)
        val companyName: OverpassExtraLightTextView = view.findViewById(R.id.commpany_name)
        val length: OverpassExtraLightTextView = view.findViewById(R.id.length)
        val playIcon : ImageView = view.findViewById(R.id.play_icon)

    }
}
