/*
 * Lists fonts in a RecyclerView, marks which ones already have a row in the local font table, and
 * lets the user download the rest. The set of stored font ids is read from the database at
 * construction and again whenever a FontsChangedEvent arrives on the activity's bus; that read can
 * also append the stored rows to the displayed list. Row binding uses the id set to choose between
 * a selectable row and a download row. A download runs in the background and writes files and a
 * table row, then refreshes the ids on the UI thread and posts a FontsChangedEvent so other
 * listeners reload too. Callers fill the list through addItems and resetItems.
 */
package com.dratebex.dailyPictureQuotes.design.adapter

import android.Manifest
import android.content.ContentValues
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.dratebex.dailyPictureQuotes.DailyImageApplication
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.database.FontTable
import com.dratebex.dailyPictureQuotes.database.getDailyQuoteDatabase
import com.dratebex.dailyPictureQuotes.design.DesignActivity
import com.dratebex.dailyPictureQuotes.design.FragmentWithMovableTextView
import com.dratebex.dailyPictureQuotes.design.downloadFromWebToCache
import com.dratebex.dailyPictureQuotes.events.FontsChangedEvent
import com.dratebex.dailyPictureQuotes.extensions.bus
import com.squareup.otto.Subscribe
import com.squareup.picasso.Picasso
import java.io.File
import java.util.concurrent.Future
import lib.monmonja.library.extensions.askOnePermission
import org.jetbrains.anko.async
import org.jetbrains.anko.defaultSharedPreferences
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.uiThread

/**
 * When checkLockedFonts is true, the download button first requires an unlock purchase. itemClick
 * only receives fonts that are already stored, together with that stored flag.
 */
class FontItemAdapter(activity: AppCompatActivity, fragmentWithMovableTextView: FragmentWithMovableTextView, checkLockedFonts: Boolean, itemClick: (FontItem, Boolean) -> Unit) : RecyclerView.Adapter<FontItemAdapter.ViewHolder>() {

    val mData = mutableListOf<FontItem>()
    /**
     * Ids of the fonts stored in the table. Each reload builds this list from scratch, and bind
     * checks it to decide each row's mode.
     */
    var mFontIds = arrayListOf<String>()
    lateinit var mActivity: AppCompatActivity
    lateinit var mFragmentWithMovableTextView: FragmentWithMovableTextView
    lateinit var mItemClick: (FontItem, Boolean) -> Unit
    /**
     * Flag from the last reload, forwarded in the event posted after a download.
     */
    var mAddToData = false
    var mCheckLockedFonts = false

    init {
        mActivity = activity
        mCheckLockedFonts = checkLockedFonts
        mFragmentWithMovableTextView = fragmentWithMovableTextView
        mItemClick = itemClick
        getDownloadedFonts()
        activity.bus.register(this)
    }

    @Subscribe
    fun fontsChangedEvent(event: FontsChangedEvent) {
        getDownloadedFonts(event.mAddToData)
    }

    /**
     * Reads the rows newest first by descending FIELD_ID. When addToData is true, each stored font
     * is appended to mData; mData is not cleared here, so existing items stay ahead of the
     * appended ones.
     */
    fun getDownloadedFonts(addToData: Boolean = false) {
        mAddToData = addToData
        mFontIds = arrayListOf()
        mActivity.getDailyQuoteDatabase().use {
            select(FontTable.NAME.rep, FontTable.FONT_ID.rep, FontTable.FONT_NAME.rep, FontTable.PATH.rep, FontTable.PREVIEW.rep)
                    .orderBy(FontTable.FIELD_ID.rep, SqlOrderDirection.DESC)
                    .exec {
                        // Column indices follow the select order: 0 FONT_ID, 1 FONT_NAME, 2 PATH,
                        // 3 PREVIEW. A null cell becomes the text "null" through toString.
                        parseList(object : RowParser<FontItem> {
                            override fun parseRow(columns: Array<Any?>): FontItem {
                                return FontItem(
                                        font_id = columns[0].toString(),
                                        name = columns[1].toString(),
                                        font_path = columns[2].toString(),
                                        preview_path = columns[3].toString()
                                )
                            }
                        }).run {
                            forEach {
                                // font_id comes from toString, so it is never null here.
                                mFontIds.add(it.font_id!!)
                                if (addToData) {
                                    mData.add(it)
                                }
                            }
                        }
                    }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder? {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.adapter_font_item, parent, false))
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mData[position])
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(fontItem: FontItem) {
            with(fontItem) {
                itemView.findViewById<TextView>(R.id.name_text_view).text = fontItem.name
                // isInDb decides the row's mode. Stored fonts hide size, download button, new
                // badge and progress bar, and can be selected. Other fonts show size and the
                // download button, and row taps are ignored.
                val isInDb = mFontIds.contains(fontItem.font_id)
                if (isInDb) {
                    itemView.findViewById<TextView>(R.id.size_text_view).visibility = View.GONE
                    itemView.findViewById<AppCompatImageButton>(R.id.download_btn).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.new_text_view).visibility = View.GONE
                    itemView.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                } else {
                    itemView.findViewById<TextView>(R.id.size_text_view).visibility = View.VISIBLE
                    itemView.findViewById<AppCompatImageButton>(R.id.download_btn).visibility = View.VISIBLE
                    // A recycled row may still show another font's download under way.
                    itemView.findViewById<AppCompatImageButton>(R.id.download_btn).isEnabled = true
                    itemView.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.size_text_view).text = fontItem.size
                    // is_new and preview_path are asserted non-null, so an item lacking either
                    // throws during bind.
                    if (fontItem.is_new!!) {
                        itemView.findViewById<TextView>(R.id.new_text_view).visibility = View.VISIBLE
                    } else {
                        itemView.findViewById<TextView>(R.id.new_text_view).visibility = View.GONE
                    }
                }
                // Previews starting with "http" load as remote URLs. Anything else is loaded as a
                // file path, as for downloaded fonts whose PREVIEW column holds a local path.
                if (fontItem.preview_path!!.startsWith("http")) {
                    Picasso.with(mActivity).load(fontItem.preview_path).into(itemView.findViewById<ImageView>(R.id.image_view))
                } else {
                    Picasso.with(mActivity).load(File(fontItem.preview_path)).into(itemView.findViewById<ImageView>(R.id.image_view))
                }
                itemView.findViewById<AppCompatImageButton>(R.id.download_btn).setOnClickListener {
                    if (mCheckLockedFonts) {
                        // Locked fonts need a purchase unless fonts or everything has been unlocked
                        if (!(mActivity.defaultSharedPreferences.contains(DailyImageApplication.PREF_UNLOCKED_FONTS) ||
                                mActivity.defaultSharedPreferences.contains(DailyImageApplication.PREF_UNLOCKED_ALL))) {
                            ((mActivity as DesignActivity).bp.purchase(mActivity, DailyImageApplication.IN_APP_UNLOCKED_FONTS))
                        } else {
                            // Disabled before the permission request so repeated taps cannot start
                            // a second download; the button is enabled again only when the row is
                            // rebound.
                            it.isEnabled = false
                            // As below, the font folder is written only once storage permission is
                            // granted.
                            mFragmentWithMovableTextView.askOnePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, DailyImageApplication.REQUEST_CODE_FONT_DIRECTORY_PERMISSIONS) {
                                itemView.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                                downloadFont(fontItem)
                            }
                        }
                    } else {
                        // Same path as the unlocked case above: disable, ask for storage
                        // permission, then show progress and download.
                        it.isEnabled = false
                        mFragmentWithMovableTextView.askOnePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, DailyImageApplication.REQUEST_CODE_FONT_DIRECTORY_PERMISSIONS) {
                            itemView.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                            downloadFont(fontItem)
                        }
                    }
                }
                // The tap is forwarded only for stored fonts, so the flag passed along is always
                // true.
                itemView.rootView.setOnClickListener {
                    if (isInDb) {
                        mItemClick(fontItem, isInDb)
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread through Anko's async and returns its Future. Each font gets its
     * own folder, named after the font, holding font.ttf, font.png and OFL.txt. The database row
     * stores the returned paths, and bind later loads the preview path as a file.
     */
    internal fun downloadFont(fontItem: FontItem): Future<Unit> = async() {
        val folder = File(DailyImageApplication.fontFolder, fontItem.name)
        // The font name becomes a path segment. A name that resolves outside fontFolder, such as
        // "../x", ends the download with no files or row written.
        if (!isInsideFolder(folder, DailyImageApplication.fontFolder))
            return@async
        // mkdir creates one level only, so the save folder, then the font folder, then the font's
        // own folder must be made in this order.
        if (!DailyImageApplication.saveFolder.exists())
            DailyImageApplication.saveFolder.mkdir()
        if (!DailyImageApplication.fontFolder.exists())
            DailyImageApplication.fontFolder.mkdir()
        if (!folder.exists())
            folder.mkdir()
        // font_path, preview_path and license_path are asserted non-null.
        val fontPath = mActivity.downloadFromWebToCache(fontItem.font_path!!, "font.ttf", folder)
        val previewPath = mActivity.downloadFromWebToCache(fontItem.preview_path!!, "font.png", folder)
        val licensePath = mActivity.downloadFromWebToCache(fontItem.license_path!!, "OFL.txt", folder)

        mActivity.getDailyQuoteDatabase().use {
            val values = ContentValues()
            values.put(FontTable.FONT_ID.rep, fontItem.font_id)
            values.put(FontTable.FONT_NAME.rep, fontItem.name)
            values.put(FontTable.DESCRIPTION.rep, fontItem.description)
            values.put(FontTable.PATH.rep, fontPath.toString())
            values.put(FontTable.LICENSE.rep, licensePath.toString())
            values.put(FontTable.PREVIEW.rep, previewPath.toString())
            insert(FontTable.NAME.rep, null, values)
        }
        // Back on the UI thread, the id set is reloaded without adding data, so the row now binds
        // as stored. That reload also resets mAddToData to false, which is the value the posted
        // event carries.
        uiThread {
            getDownloadedFonts()
            notifyDataSetChanged()
            mActivity.bus.post(FontsChangedEvent(mAddToData))
        }
    }

    /**
     * Compares canonical paths against the base plus a trailing separator. For base /x/fonts,
     * /x/fonts/Lobster passes, while /x/fontsA and /x/fonts itself do not.
     */
    private fun isInsideFolder(file: File, base: File): Boolean {
        val basePath = base.canonicalPath + File.separator
        return file.canonicalPath.startsWith(basePath)
    }

    /**
     * Neither addItems nor resetItems notifies the adapter; callers trigger the refresh.
     */
    fun addItems(data: Array<FontItem>) {
        mData.addAll(data)
    }

    fun resetItems() {
        mData.clear()
    }
}
