/*
 * Shows saved favorites as a RecyclerView list, one row per favorite, with each row loading its
 * image from url and wiring download, share and delete buttons. Download and share don't do the
 * work themselves: they post DownloadEvent or ShareEvent on the app bus for other code to handle.
 * Download posts only from inside the callback given to askOnePermission for
 * write-external-storage. Delete removes the favorite's row from the database, posts
 * FavoriteRefreshEvent, then drops the item from mData and tells RecyclerView, keeping the list
 * and its animation in step.
 */
package com.dratebex.dailyPictureQuotes.adapter

import android.Manifest
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dratebex.dailyPictureQuotes.DailyImageApplication
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.database.FavoriteTable
import com.dratebex.dailyPictureQuotes.database.getDailyQuoteDatabase
import com.dratebex.dailyPictureQuotes.events.DownloadEvent
import com.dratebex.dailyPictureQuotes.events.FavoriteRefreshEvent
import com.dratebex.dailyPictureQuotes.events.ShareEvent
import com.dratebex.dailyPictureQuotes.extensions.bus
import kotlinx.android.synthetic.main.adapter_favorite.view.*
import lib.monmonja.library.extensions.askOnePermission
import lib.monmonja.library.extensions.loadImage
import lib.monmonja.library.views.data.BaseAdapter
import org.jetbrains.anko.ctx
import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast

class FavoriteAdapter(var mActivity: AppCompatActivity) : BaseAdapter<Favorite, FavoriteAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.adapter_favorite, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder!!.bind(mData[position])
    }


    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(favorite: Favorite) {
            with(favorite) {
                // Holders are reused for other rows, so each bind sets all three click listeners
                // again; onClick replaces the previous row's handlers instead of adding to them.
                itemView.image_view.loadImage(url)

                itemView.download_button.onClick {
                    // The request code is the app's main permission code, so the activity's
                    // permission result handling sees this request under that shared code.
                    mActivity.askOnePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, DailyImageApplication.REQUEST_CODE_MAIN_PERMISSIONS) {
                        mActivity.ctx.bus.post(DownloadEvent(id, url))
                    }
                }

                itemView.share_button.onClick {
                    mActivity.ctx.bus.post(ShareEvent(id, url))
                }

                itemView.delete_button.onClick {
                    // A row already removed (a second tap while it animates out) has no position.
                    if (adapterPosition == RecyclerView.NO_POSITION) return@onClick
                    mActivity.ctx.getDailyQuoteDatabase().use {
                        // Deletes by quote_id rather than id, which the download and share events
                        // carry, so every favorites row with this quote id is removed.
                        delete(FavoriteTable.NAME.rep, "${FavoriteTable.QUOTE_ID.rep}=?", arrayOf(quote_id))
                        mActivity.ctx.bus.post(FavoriteRefreshEvent())
                        mActivity.ctx.toast("Deleted")
                        // The item is removed from mData before notifyItemRemoved, so the list
                        // already matches when RecyclerView reacts to the removal at that
                        // position.
                        mData.removeAt(adapterPosition)
                        notifyItemRemoved(adapterPosition)
                    }
                }
            }


        }
    }
}
