/*
 * Shows background thumbnails in a RecyclerView, using the mData list inherited from BaseAdapter.
 * When a row is tapped with mCheckLockedFonts on, the row proceeds only if either unlock key is in
 * the default shared preferences; otherwise it starts the in-app purchase through DesignActivity's
 * bp. A row that proceeds is disabled, shows its progress bar, and downloadImage saves the full
 * image into the cache folder "background-image" on a background thread. After that, mItemClick
 * runs on the UI thread. A later bind re-enables the row and hides the bar.
 */
package com.dratebex.dailyPictureQuotes.design.adapter

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import com.dratebex.dailyPictureQuotes.DailyImageApplication
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.design.DesignActivity
import com.dratebex.dailyPictureQuotes.design.downloadFromWebToCache
import com.squareup.picasso.Picasso

import java.io.File
import java.util.concurrent.Future

import lib.monmonja.library.views.data.BaseAdapter

import org.jetbrains.anko.async
import org.jetbrains.anko.defaultSharedPreferences
import org.jetbrains.anko.uiThread

class BackgroundImageAdapter(activity: AppCompatActivity, checkLockedFonts: Boolean, itemClick: (BackgroundImageItem) -> Unit) : BaseAdapter<BackgroundImageItem, BackgroundImageAdapter.ViewHolder>() {
    lateinit var mActivity: AppCompatActivity
    var mMidWidth: Int
    var mCheckLockedFonts: Boolean
    lateinit var mItemClick: (BackgroundImageItem) -> Unit

    init {
        mActivity = activity
        // Half the screen width in pixels, used as a square target size for thumbnails; a 1440 px
        // wide screen gives 720.
        mMidWidth = mActivity.resources.displayMetrics.widthPixels / 2
        mCheckLockedFonts = checkLockedFonts
        mItemClick = itemClick
    }
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder? {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.adapter_background_image, parent, false))
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mData[position])
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: BackgroundImageItem) = with(itemView) {
            // Only the thumb URL is shown in the list; the full image at item.url is fetched only
            // after a tap.
            Picasso.with(mActivity).load(item.thumb.toString()).resize(mMidWidth, mMidWidth).centerInside().into(findViewById<ImageView>(R.id.image_view))
            // A recycled row may still show another background's download under way.
            isEnabled = true
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE

            itemView.rootView.setOnClickListener {
                // The key checks use contains, so any stored value counts as unlocked. With
                // mCheckLockedFonts false, every tap goes straight to the download.
                if (mCheckLockedFonts) {
                    // Locked backgrounds need either the background unlock or the unlock-all purchase
                    if (mActivity.defaultSharedPreferences.contains(DailyImageApplication.PREF_UNLOCKED_BACKGROUND) ||
                            mActivity.defaultSharedPreferences.contains(DailyImageApplication.PREF_UNLOCKED_ALL)) {
                        // Here it is the view the listener was set on; disabling it while the bar
                        // shows stops repeat taps from starting more downloads for this row.
                        it.isEnabled = false
                        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                        downloadImage(item)
                    } else {
                        (mActivity as DesignActivity).bp.purchase(mActivity, DailyImageApplication.IN_APP_UNLOCKED_BACKGROUND)
                    }
                } else {
                    it.isEnabled = false
                    findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                    downloadImage(item)
                }
            }
        }
    }

    /**
     * Runs on a background thread from Anko's async, so the network call stays off the UI thread.
     * mkdir creates only the one folder under cacheDir, which is its parent.
     */
    private fun downloadImage(item: BackgroundImageItem): Future<Unit> {
        return async {
            val folder = File(mActivity.cacheDir, "background-image")

            if (!folder.exists()) {
                folder.mkdir()
            }

            // The file name comes from the item id, so an id of 42 is saved as 42.jpeg in the
            // background-image folder.
            mActivity.downloadFromWebToCache(item.url.toString(), "${item.id}.jpeg", folder)

            // The callback goes back to the UI thread so it can touch views; it runs only after
            // the download call returns.
            uiThread {
                mItemClick(item)
            }
        }
    }

}
