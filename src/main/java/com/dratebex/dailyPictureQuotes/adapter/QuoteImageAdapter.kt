/*
 * Binds QuoteImage items from the inherited mData list into rows showing the created text and
 * image, with favorite, download and share buttons. Favorite state comes from a list of quote ids
 * read from the favorites table at construction and re-read after each insert, and that list
 * decides whether the favorite button shows. Button taps log an analytics event, then write to the
 * database or post an event on the app bus. Tapping the row opens DetailActivity.
 */
package com.dratebex.dailyPictureQuotes.adapter

import android.Manifest
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.google.firebase.analytics.FirebaseAnalytics
import com.dratebex.dailyPictureQuotes.DailyImageApplication
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.database.FavoriteTable
import com.dratebex.dailyPictureQuotes.database.getDailyQuoteDatabase
import com.dratebex.dailyPictureQuotes.events.DownloadEvent
import com.dratebex.dailyPictureQuotes.events.FavoriteRefreshEvent
import com.dratebex.dailyPictureQuotes.events.ShareEvent
import com.dratebex.dailyPictureQuotes.extensions.bus
import com.dratebex.dailyPictureQuotes.ui.DetailActivity

import lib.monmonja.library.extensions.askOnePermission
import lib.monmonja.library.extensions.firebaseAnalytics
import lib.monmonja.library.extensions.loadImage
import lib.monmonja.library.views.data.BaseAdapter

import org.jetbrains.anko.ctx
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast

class QuoteImageAdapter(
    activity: AppCompatActivity,
    var mSearchQuery: String,
    val mTag: String
) : BaseAdapter<QuoteImage, QuoteImageAdapter.ViewHolder>() {

    /**
     * Quote ids of saved favorites, assigned by refreshFavoriteIds from init, so it is set before
     * any row binds.
     */
    lateinit var favoriteIds: List<String>

    var mActivity: AppCompatActivity = activity

    init {
        refreshFavoriteIds()
    }

    /**
     * Reads only the QUOTE_ID column of the favorites table and replaces favoriteIds, casting each
     * row's first column to String.
     */
    fun refreshFavoriteIds() {
        mActivity.ctx.getDailyQuoteDatabase().use {
            favoriteIds = select(FavoriteTable.NAME.rep, FavoriteTable.QUOTE_ID.rep)
                .parseList(object : RowParser<String> {
                    override fun parseRow(columns: Array<Any?>): String {
                        return columns[0] as String
                    }
                })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder? {
        val view =
            LayoutInflater.from(parent?.context)
                .inflate(R.layout.adapter_image_quote, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // mData is the item list held by BaseAdapter, and position indexes it directly.
        holder.bind(mData[position])
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Logs eventName with the quote's id and name and a fixed content type of image.
         */
        fun track(eventName: String, imageQuote: QuoteImage) {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, imageQuote.id)
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, imageQuote.name)
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image")

            mActivity.firebaseAnalytics.logEvent(eventName, bundle)
        }

        fun bind(imageQuote: QuoteImage) {
            imageQuote.run {
                itemView.findViewById<TextView>(R.id.created_txt).text = created
                itemView.findViewById<ImageView>(R.id.image_view)
                    .loadImage(url)

                //See more
                itemView.onClick {
                    // Hands DetailActivity the full mData list with this row's position and image
                    // view, plus the search query and tag the adapter was built with.
                    DetailActivity.gotoDetailsActivity(
                        mActivity,
                        imageQuote,
                        adapterPosition,
                        mData,
                        itemView.findViewById<ImageView>(R.id.image_view),
                        mSearchQuery,
                        mTag
                    )
                }
                // Holders are reused, so both branches set visibility; otherwise a hidden button
                // could carry over to a non-favorite row.
                if (favoriteIds.contains(id))
                    itemView.findViewById<ImageButton>(R.id.favorite_button).visibility = View.GONE
                else {
                    itemView.findViewById<ImageButton>(R.id.favorite_button).visibility =
                        View.VISIBLE
                    itemView.findViewById<ImageButton>(R.id.favorite_button).onClick {
                        track("favorite_quote", imageQuote)
                        // Insert, refresh, bus post and notifyItemChanged run in this order so
                        // that the re-bind of this row sees the new id and hides the button.
                        mActivity.ctx.getDailyQuoteDatabase().use {
                            insert(
                                FavoriteTable.NAME.rep,
                                FavoriteTable.QUOTE_ID.rep to id,
                                FavoriteTable.TEXT_QUOTE.rep to text_quote,
                                FavoriteTable.IMAGE_URL.rep to url
                            )

                            mActivity.ctx.toast("Favorite")
                            refreshFavoriteIds()
                            mActivity.ctx.bus.post(FavoriteRefreshEvent())
                            notifyItemChanged(adapterPosition)
                        }
                    }
                }

                //Download
                itemView.findViewById<ImageButton>(R.id.download_button).onClick {
                    // The lambda logs download_quote and posts a DownloadEvent with the quote id
                    // and url; askOnePermission decides when it runs.
                    mActivity.askOnePermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        DailyImageApplication.REQUEST_CODE_MAIN_PERMISSIONS
                    ) {
                        track("download_quote", imageQuote)
                        mActivity.ctx.bus.post(DownloadEvent(id, url))
                    }
                }

                //Share
                itemView.findViewById<ImageButton>(R.id.share_button).onClick {
                    track("share_quote", imageQuote)

                    // Sharing itself is left to the ShareEvent handler on the bus, since this row
                    // only logs and posts.
                    mActivity.ctx.bus.post(ShareEvent(id, url))
                }
            }
        }
    }
}
