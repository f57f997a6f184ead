/*
 * Shows a paged list of free fonts fetched over JSON-RPC and sets the font the adapter reports as
 * the quote text's font. onViewCreated finds the views and calls setupRecyclerLayout, which wires
 * the scroll listener, the adapter and pull to refresh before asking for the first page. listFonts
 * runs off the UI thread, sends a "free_fonts" request with a cursor, then on the UI thread
 * appends the results, moves the listener's cursor on and clears its loading flag. The scroll
 * listener's cursor and loading state are shared by scrolling, refresh and each request.
 */
package com.dratebex.dailyPictureQuotes.design.fragments

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.gson.Gson
import com.dratebex.dailyPictureQuotes.DailyImageApplication
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.design.FragmentWithMovableTextView
import com.dratebex.dailyPictureQuotes.design.adapter.FontItemAdapter
import com.dratebex.dailyPictureQuotes.design.adapter.FontItemJsonResult
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request
import java.io.File
import java.util.HashMap
import lib.monmonja.library.extensions.grantPermission
import lib.monmonja.library.extensions.NETWORK_ERROR_MESSAGE
import lib.monmonja.library.views.recycler.DividerItemDecoration
import lib.monmonja.library.views.recycler.LinearLayoutScrollListener
import org.jetbrains.anko.async
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.support.v4.ctx

class FreeFontFragment: FragmentWithMovableTextView() {
    lateinit var mRecyclerView: RecyclerView
    lateinit var mFontAdapter: FontItemAdapter
    lateinit var mScrollListener: LinearLayoutScrollListener
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    lateinit var mEmptyLinearLayout: LinearLayout

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated here only when the superclass returns no view.
        var contentView = super.onCreateView(inflater, container, savedInstanceState)
        if(contentView == null) {
            contentView = inflater!!.inflate(R.layout.fragment_free_font, container, false)
        }
        // The fragment instance is kept across configuration changes.
        retainInstance = true
        setHasOptionsMenu(true);

        return contentView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRecyclerView = view!!.findViewById(R.id.recycler_view) as (RecyclerView)
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout) as (SwipeRefreshLayout)
        mEmptyLinearLayout = view.findViewById(R.id.empty_layout) as (LinearLayout)

        setupRecyclerLayout()
    }

    private fun setupRecyclerLayout() {

        // The listener hands a cursor to listFonts, so scrolling is what drives paging past the
        // first page.
        mScrollListener = LinearLayoutScrollListener({cursor -> listFonts(cursor)})
        mRecyclerView.addOnScrollListener(mScrollListener)

        val linearLayoutManager = LinearLayoutManager(activity)
        mRecyclerView.layoutManager = linearLayoutManager
        mRecyclerView.addItemDecoration(DividerItemDecoration(activity, LinearLayoutManager.VERTICAL))

        // For a font named "Serif" the path becomes fontFolder/Serif/font.ttf. That path is
        // written into the text view's data, and the view is invalidated so it redraws with the
        // font. quoteTextView must not be null here.
        mFontAdapter = FontItemAdapter(activity as AppCompatActivity, this, false) { fontItem, isInDb ->
            val folder = File(DailyImageApplication.fontFolder, fontItem.name)
            val file = File(folder.toString(), "font.ttf")
            quoteTextView!!.data.fontPath = file.toString()
            quoteTextView!!.invalidate()
        }
        // Only onChanged and onItemRangeRemoved update the empty view, and listFonts and
        // resetItems rely on those calls.
        mFontAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver(){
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
        listFonts()

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantPermission is called with the font directory request code whatever requestCode was
        // received.
        grantPermission(ctx, DailyImageApplication.REQUEST_CODE_FONT_DIRECTORY_PERMISSIONS)
    }

    private fun checkAdapterIsEmpty(){
        // With zero items the empty layout is shown in place of the list.
        if(mFontAdapter.itemCount == 0){
            mEmptyLinearLayout.visibility = View.VISIBLE
        }else{
            mEmptyLinearLayout.visibility = View.GONE
        }
    }

    /**
     * The empty default cursor asks for the first page.
     */
    fun listFonts(cursor:String = "") = async() {
        // A cursor the listener reports as loaded or loading is not sent again.
        if(mScrollListener.cursorLoadedOrLoading(cursor)){
            return@async
        }
        uiThread {
            mSwipeRefreshLayout.isRefreshing = true
        }
        val params = HashMap<String, Any>()
        params.put("cursor", cursor)
        // Each request is sent with the same fixed id, "req-001".
        val request = JSONRPC2Request("free_fonts", params, "req-001")

        // activity!! throws if the fragment is no longer attached when this runs.
        val session = (activity!!.application as DailyImageApplication).mJsonRPC2Session
        try {
            val response = session.send(request)
            if (response != null) {
                val gson = Gson()
                // The response goes back to a JSON string so that Gson can map it onto
                // FontItemJsonResult.
                val fontResult = gson.fromJson(response.toJSONObject().toJSONString(), FontItemJsonResult::class.java)
                uiThread {
                    (mRecyclerView.adapter as (FontItemAdapter)).addItems(fontResult.result)
                    mRecyclerView.adapter!!.notifyDataSetChanged()
                    mSwipeRefreshLayout.isRefreshing = false
                    if(fontResult.result.size > 0){
                        // The last item's cursor becomes the next page's cursor, and a null cursor
                        // becomes "". An empty page leaves the cursor as it was.
                        mScrollListener.mCursor = fontResult.result.get(fontResult.result.size - 1).cursor ?: ""
                    }
                    // Loading is cleared here once a response has arrived, and on a failure below.
                    mScrollListener.mIsLoading = false
                }
            }

        } catch(e: Exception) {
            Log.d("almond", "Error:" + e.message)
            // A failed page stops the spinner and says so; pull to refresh asks again.
            uiThread {
                mSwipeRefreshLayout.isRefreshing = false
                mScrollListener.mIsLoading = false
                activity?.toast(NETWORK_ERROR_MESSAGE)
            }
        }

    }

    protected fun setupPullRefresh() {
        mSwipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                (mRecyclerView.adapter as (FontItemAdapter)).resetItems()
                mScrollListener.reset()
                listFonts()
            }
        })
        // The four colour entries alternate between the two primary colours while the refresh
        // spinner turns.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.color_primary, R.color.color_primary_dark, R.color.color_primary, R.color.color_primary_dark)
    }
}
