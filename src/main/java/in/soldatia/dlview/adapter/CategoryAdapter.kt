/*
 * Shows one row per CategoryVideo, with the category name above a vertical nested list of that
 * category's videos. The nested list is driven by a new VideoAdapter built on each bind.
 */
package `in`.soldatia.dlview.adapter

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import `in`.soldatia.dlview.R
import `in`.soldatia.dlview.customview.OverpassBoldTextView
import `in`.soldatia.dlview.models.CategoryVideo

class CategoryAdapter(val list: ArrayList<CategoryVideo>, val context: Context) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryAdapter.ViewHolder {
        return ViewHolder(
                LayoutInflater.from(context).inflate(R.layout.single_row_category, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: CategoryAdapter.ViewHolder, position: Int) {
        val videoList = list[position].videoList
        // A new layout manager and VideoAdapter are made on every bind, so a recycled row drops
        // the previous category's videos. Each new VideoAdapter also builds its own
        // SessionManager.
        holder.videoList.layoutManager = LinearLayoutManager(context)
        holder.videoList.adapter = VideoAdapter(videoList, context)
        holder.categoryName.text = list[position].category
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val videoList: RecyclerView = view.findViewById(R.id.video_list)
        val categoryName: OverpassBoldTextView = view.findViewById(R.id.category_name)
    }
}
