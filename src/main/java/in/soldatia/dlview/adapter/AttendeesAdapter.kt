/*
 * Shows a list of attendees in two modes that setPreTask switches between. In the before-video
 * mode, each row's popup menu can edit an attendee (AddAttendeeActivity is started for a result)
 * or remove it. In the after-video mode the menu is hidden, and tapping a row opens
 * FeedbackBottomSheet with this adapter as its listener. The pos field carries the tapped index
 * from that click to onSubmit, which writes the feedback into attendeeList and redraws. All
 * changes are made in place on the list passed in, so the caller's list sees them.
 */
package `in`.soldatia.dlview.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu

import com.google.gson.Gson

import `in`.soldatia.dlview.R
import `in`.soldatia.dlview.activities.AddAttendeeActivity
import `in`.soldatia.dlview.activities.InformationActivity
import `in`.soldatia.dlview.customview.OverpassBoldTextView
import `in`.soldatia.dlview.customview.OverpassExtraLightTextView
import `in`.soldatia.dlview.fragments.FeedbackBottomSheet
import `in`.soldatia.dlview.models.Attendees
import `in`.soldatia.dlview.utils.Constants

class AttendeesAdapter(val context: Context, val attendeeList: ArrayList<Attendees>) : RecyclerView.Adapter<AttendeesAdapter.ViewHolder>(), FeedbackBottomSheet.FeedbackCallback {

    /**
     * The sheet's result is stored on the row recorded in pos. isLike goes through toInt, so a
     * non-numeric string throws NumberFormatException. "0" later shows as dislike, and any other
     * number shows as liked.
     */
    override fun onSubmit(isLike: String, feedback: String) {
        attendeeList[pos].isLike = isLike.toInt()
        attendeeList[pos].feedback = feedback
        // Setting isShow makes onBindViewHolder show the after-video layout for this row.
        attendeeList[pos].isShow = true
        Log.e("After Like ",Gson().toJson(attendeeList))
        notifyDataSetChanged()
    }

    /**
     * Set only by the row click listener, just before the sheet is shown. It stays 0 until a row
     * is tapped.
     */
    private var pos: Int = 0;

    /**
     * Starts true, so rows are in edit mode until setPreTask(false) is called.
     */
    private var preTask: Boolean = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttendeesAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.single_row_viewers, parent, false))
    }

    override fun getItemCount(): Int {
        return attendeeList.size
    }

    override fun onBindViewHolder(holder: AttendeesAdapter.ViewHolder, position: Int) {
        val attendees = attendeeList[position]
        holder.name.text = attendees.name
        holder.genderAge.text = attendees.gender + " | " + attendees.ageGroup
        holder.occupation.text = attendees.occupation

        // position and attendees are captured when the row is bound and used by the menu actions
        // below.
        holder.menu.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val menu = PopupMenu(context, holder.menu)
                menu.menuInflater.inflate(R.menu.attendee_menu, menu.menu)
                menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        if (item != null && item.itemId == R.id.edit) {
                            val intent = Intent(context, AddAttendeeActivity::class.java)
                            intent.putExtra(Constants.EDIT, true)
                            intent.putExtra(Constants.POSITION, position)
                            // The context is cast to Activity to get a result back, so an adapter
                            // built with a non-Activity context throws ClassCastException here.
                            intent.putExtra(Constants.ATTENDEES, attendees)
                            (context as Activity).startActivityForResult(intent, Constants.ADD_ATTENDEE_REQUEST_CODE)
                        } else if (item != null && item.itemId == R.id.remove) {
                            // Removes by the index captured at bind time. The full refresh then
                            // rebinds every row, so each listener picks up its new index.
                            attendeeList.removeAt(position)
                            notifyDataSetChanged()
                        }
                        // Returns true for any item, so every menu click counts as handled.
                        return true
                    }
                })
                menu.show()
            }
        })
        // Before the video attendees can be edited; afterwards feedback can be given per attendee
        if (preTask) {
            holder.afterVideoLayout.visibility = View.GONE
        } else {
            holder.menu.visibility= View.GONE
            if (attendees.isShow) {
                holder.afterVideoLayout.visibility = View.VISIBLE

                // Only 0 shows the dislike icon and label. For example, onSubmit("1", ...) stores
                // 1 and shows LIKE.
                if (attendees.isLike == 0) {
                    holder.like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dislike_disable, 0, 0, 0)
                    holder.like.text = "Dislike"
                } else {
                    holder.like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.liked, 0, 0, 0)
                    holder.like.text = "LIKE"
                }
                holder.like.setAllCaps(true)

                holder.feedback.text = attendees.feedback
            } else {
                holder.afterVideoLayout.visibility = View.GONE
            }

            holder.attendeeView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Records the index so onSubmit knows which attendee the sheet's answer
                    // belongs to.
                    pos = position
                    val sheet = FeedbackBottomSheet()
                    sheet.setListener(this@AttendeesAdapter)
                    sheet.setAttendeeData(attendees)
                    // The context must be an InformationActivity to reach its
                    // supportFragmentManager, otherwise the cast throws.
                    sheet.show((context as InformationActivity).supportFragmentManager, sheet.getTag());
                }
            })

        }
    }

    /**
     * Looks up each child view once per holder so binding only sets data.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: OverpassBoldTextView = view.findViewById(R.id.name)
        val genderAge: OverpassExtraLightTextView = view.findViewById(R.id.gender_age)
        val occupation: OverpassExtraLightTextView = view.findViewById(R.id.occupation)
        val menu: ImageView = view.findViewById(R.id.menu)
        val like: OverpassBoldTextView = view.findViewById(R.id.isLike)
        val feedback: OverpassExtraLightTextView = view.findViewById(R.id.feedback)
        val afterVideoLayout: LinearLayout = view.findViewById(R.id.after_video_layout)
        val attendeeView: LinearLayout = view.findViewById(R.id.attendee_view)


    }

    /**
     * Only stores the flag and does not refresh. Rows already on screen keep their old mode until
     * the adapter is notified.
     */
    fun setPreTask(preTask: Boolean) {
        this.preTask = preTask
    }
}
