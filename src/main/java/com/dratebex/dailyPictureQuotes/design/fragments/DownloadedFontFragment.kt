/*
 * Shows the fonts already downloaded to the device in a pull-to-refresh list and applies a tapped
 * font to the movable quote text. When the view is created, the recycler view is set up with a
 * font adapter, and the adapter's change events show or hide an empty-state layout. The font list
 * is loaded on a background thread, and the list and refresh spinner are updated afterwards on the
 * UI thread. A pull-to-refresh clears the adapter and scroll listener before loading again.
 */
package com.dratebex.dailyPictureQuotes.design.fragments

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.dratebex.dailyPictureQuotes.DailyImageApplication
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.design.FragmentWithMovableTextView
import com.dratebex.dailyPictureQuotes.design.adapter.FontItemAdapter

import java.io.File

import lib.monmonja.library.views.recycler.DividerItemDecoration
import lib.monmonja.library.views.recycler.LinearLayoutScrollListener

import org.jetbrains.anko.async
import org.jetbrains.anko.uiThread

class DownloadedFontFragment : FragmentWithMovableTextView() {

    lateinit var mRecyclerView: RecyclerView
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    lateinit var mEmptyLinearLayout: LinearLayout
    lateinit var mScrollListener: LinearLayoutScrollListener
    lateinit var mFontAdapter: FontItemAdapter

    /**
     * Uses the superclass view when it gives one and inflates the fragment's own layout only
     * otherwise; retainInstance keeps this fragment instance across configuration changes.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var contentView = super.onCreateView(inflater, container, savedInstanceState)
        if (contentView == null) {
            contentView = inflater!!.inflate(R.layout.fragment_downloaded_font, container, false)
        }
        retainInstance = true
        setHasOptionsMenu(true)
        return contentView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All three views must exist in the inflated layout, because the casts throw otherwise.
        mRecyclerView = view!!.findViewById(R.id.recycler_view) as RecyclerView
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout) as SwipeRefreshLayout
        mEmptyLinearLayout = view.findViewById(R.id.empty_layout) as LinearLayout
        setupRecyclerLayout()
    }

    private fun setupRecyclerLayout() {
        mScrollListener = LinearLayoutScrollListener { cursor -> }

        mRecyclerView.addOnScrollListener(mScrollListener)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.addItemDecoration(DividerItemDecoration(activity, LinearLayoutManager.VERTICAL))
        // The font folder is the application font folder plus the item name, so "Serif" resolves
        // to <fontFolder>/Serif/font.ttf. The isInDb flag is not read.
        mFontAdapter = FontItemAdapter(activity as AppCompatActivity, this, false) { fontItem, isInDb ->
            // Point the quote text at the selected font's file
            val folder = File(DailyImageApplication.fontFolder, fontItem.name)
            quoteTextView!!.data.fontPath = File(folder.toString(), "font.ttf").toString()
            // Redraws the quote text so the new font path takes effect.
            quoteTextView!!.invalidate()
        }
        // The empty layout is updated only when the whole data set changes or items are removed,
        // not when items are inserted.
        mFontAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                checkAdapterIsEmpty()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                super.onItemRangeRemoved(positionStart, itemCount)
                checkAdapterIsEmpty()
            }
        })
        mRecyclerView.adapter = mFontAdapter

        setupPullRefresh()
        // Loads the list once at setup, after the adapter and refresh listener are in place.
        listFonts()
    }

    private fun checkAdapterIsEmpty() {
        if (mFontAdapter.itemCount == 0) {
            mEmptyLinearLayout.visibility = View.VISIBLE
        } else {
            mEmptyLinearLayout.visibility = View.GONE
        }
    }

    /**
     * Fetches downloaded fonts off the main thread, then notifies the adapter and stops the
     * refresh spinner on the UI thread, because views may only be changed there.
     */
    fun listFonts() = async() {
        (mRecyclerView.adapter as FontItemAdapter).getDownloadedFonts(true)
        uiThread {
            mRecyclerView.adapter.notifyDataSetChanged()
            mSwipeRefreshLayout.isRefreshing = false
        }
    }

    protected fun setupPullRefresh() {
        mSwipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                (mRecyclerView.adapter as FontItemAdapter).resetItems()
                mScrollListener.reset()
                listFonts()
            }
        })
        // The refresh spinner cycles between the primary and dark primary colours.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.color_primary,
                R.color.color_primary_dark,
                R.color.color_primary,
                R.color.color_primary_dark)
    }

}
