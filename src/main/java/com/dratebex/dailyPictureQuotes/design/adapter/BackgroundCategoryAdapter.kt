/*
 * Shows background categories in a RecyclerView, each row being a name and a Picasso-loaded image
 * scaled into a square of half the screen width. Taps are passed to the itemClick callback with
 * the row's item. Callers fill mData through addItems and resetItems; neither one notifies the
 * RecyclerView, so the caller must call a notify method afterwards for rows to redraw.
 */
package com.dratebex.dailyPictureQuotes.design.adapter

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.dratebex.dailyPictureQuotes.R
import com.squareup.picasso.Picasso

class BackgroundCategoryAdapter(activity: AppCompatActivity, checkLockedFonts: Boolean, itemClick: (BackgroundCategoryItem) -> Unit) : RecyclerView.Adapter<BackgroundCategoryAdapter.ViewHolder>() {
    var mActivity: AppCompatActivity
    var mItemClick: (BackgroundCategoryItem) -> Unit
    var mMidWidth: Int
    var mCheckLockedFonts: Boolean
    val mData = mutableListOf<BackgroundCategoryItem>()
    init {
        mActivity = activity
        mCheckLockedFonts = checkLockedFonts
        mItemClick = itemClick
        // Half the screen width in pixels, used as both target width and height of each image; for
        // example, a 1080 px wide screen gives 540.
        mMidWidth = mActivity.resources.displayMetrics.widthPixels / 2
    }
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder? {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.adapter_background_category, parent, false))
    }

    override fun getItemCount() = mData.size
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mData[position])
    }


    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: BackgroundCategoryItem) = with(itemView) {
            itemView.findViewById<TextView>(R.id.name_text_view).text = item.name
            // centerInside keeps the image's aspect ratio, so it fits inside the mMidWidth square
            // instead of being cropped.
            Picasso.with(mActivity).load(item.image.toString()).resize(mMidWidth, mMidWidth).centerInside().into(findViewById<ImageView>(R.id.image_view))


            // The listener is set again on every bind, so a recycled row always reports the item
            // it currently shows.
            itemView.rootView.setOnClickListener {
                mItemClick(item)
            }
        }
    }

    /**
     * Appends after the existing items, so calling it twice with the same array shows each entry
     * twice.
     */
    fun addItems(data: Array<BackgroundCategoryItem>) {
        mData.addAll(data)
    }

    fun resetItems() {
        mData.clear()
    }
}
