/*
 * Shows a two-column staggered grid of background images, loaded page by page from a JSON-RPC
 * "list_background" call and filtered by one category tag. Once the views exist,
 * setupRecyclerLayout wires up the scroll listener, the adapter, an empty-view observer and
 * pull-to-refresh, then loads the first page. listBackgrounds sends the request off the UI thread
 * and hands the items to the adapter on the UI thread. It then stores the last item's cursor in
 * the scroll listener, so the next scroll asks for the following page. A category change and a
 * pull-to-refresh both clear the adapter and reset the listener before loading again from the
 * empty cursor.
 */
package com.dratebex.dailyPictureQuotes.design.fragments.background

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.google.gson.Gson
import com.dratebex.dailyPictureQuotes.DailyImageApplication
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.design.FragmentWithMovableTextView
import com.dratebex.dailyPictureQuotes.design.adapter.BackgroundImageAdapter
import com.dratebex.dailyPictureQuotes.design.adapter.BackgroundImageItem
import com.dratebex.dailyPictureQuotes.design.adapter.BackgroundImageItemJsonResult
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session

import java.util.HashMap
import java.util.concurrent.Future

import lib.monmonja.library.extensions.NETWORK_ERROR_MESSAGE
import lib.monmonja.library.views.recycler.StaggeredGridLayoutScrollListener

import org.jetbrains.anko.async
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

class FreeBackgroundFragment : FragmentWithMovableTextView() {
    lateinit var mRecyclerView: RecyclerView
    lateinit var mSwipeRefreshLayout : SwipeRefreshLayout
    lateinit var mEmptyLinearLayout : LinearLayout
    /**
     * Must be assigned before onViewCreated, because setupRecyclerLayout passes it to the adapter;
     * reading it while unset throws UninitializedPropertyAccessException.
     */
    lateinit var mItemClick : (BackgroundImageItem) -> Unit
    /**
     * Created on first use; the scroll listener calls listBackgrounds with the cursor of the next page
     * to load.
     */
    internal val mScrollListener : StaggeredGridLayoutScrollListener by lazy {
        StaggeredGridLayoutScrollListener {
            listBackgrounds(it)
        }
    }

    /**
     * Sent as the only entry of the "tags" array, so the empty default still sends one empty tag
     * rather than no tags.
     */
    var mCategory = ""
    lateinit var mAdapter : BackgroundImageAdapter
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The fragment's own layout is inflated only when the base class returns no view.
        var contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater!!.inflate(R.layout.fragment_free_background, container, false)
        }

        // Keeps this instance, and with it mCategory and the scroll listener, across configuration
        // changes while the views themselves are recreated.
        retainInstance = true
        setHasOptionsMenu(true);

        return contentView;
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?){
        super.onViewCreated(view, savedInstanceState);
        // setupRecyclerLayout reads all three views, so they must be bound before it is called.
        mRecyclerView = view!!.findViewById<RecyclerView>(R.id.recycler_view);
        mSwipeRefreshLayout = view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout);
        mEmptyLinearLayout = view!!.findViewById<LinearLayout>(R.id.empty_layout)
        setupRecyclerLayout()
    }

    private fun setupRecyclerLayout ( )  {
        // Attaching the listener lets scrolling near the end trigger listBackgrounds with the next
        // cursor.
        mRecyclerView.addOnScrollListener(mScrollListener);
        mRecyclerView.layoutManager = StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
        mAdapter = BackgroundImageAdapter(activity as AppCompatActivity, false, mItemClick)

        // Keeps the empty view in step with the adapter, but only on full data changes or
        // removals; range insertions are not observed, so the empty view updates after the
        // notifyDataSetChanged in listBackgrounds.
        mAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                checkAdapterIsEmpty()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                super.onItemRangeRemoved(positionStart, itemCount)
                checkAdapterIsEmpty()
            }

        })
        mRecyclerView.adapter = mAdapter
        setupPullRefresh()
        // Uses the default empty cursor, which asks for the first page.
        listBackgrounds()
    }

    /**
     * When there are zero items, the empty layout is shown; otherwise it is GONE, so it takes no
     * space.
     */
    private fun checkAdapterIsEmpty () {
        if (mAdapter.itemCount == 0) {
            mEmptyLinearLayout.visibility = View.VISIBLE
        }
        else {
            mEmptyLinearLayout.visibility = View.GONE
        }
    }

    /**
     * Runs the request on a background thread; the default empty cursor asks for the first page.
     * An exception from the request is logged, and stops the spinner with a network-error toast.
     */
    fun listBackgrounds (cursor : String = ""): Future<Unit> {
        // Anko's async runs the block on a background thread; each uiThread block is posted to the
        // main thread, where every view and listener change is made.
        return async() {
            // Skip cursors that are already loaded or still loading
            if (!mScrollListener.cursorLoadedOrLoading(cursor) ) {
                uiThread {
                    mSwipeRefreshLayout.isRefreshing = true

                }
                val params = HashMap<String, Any>()
                params.put("cursor", cursor)
                params.put("get_all", true)
                params.put("tags", arrayOf(mCategory))

                // Every request carries the same fixed id.
                val request: JSONRPC2Request = JSONRPC2Request("list_background", params, "req-001")

                val session: JSONRPC2Session? = (this@FreeBackgroundFragment.activity!!.application as DailyImageApplication).mJsonRPC2Session
                try {
                    val response: JSONRPC2Response? = session!!.send(request)
                    if (response != null) {
                        val gson: Gson = Gson()
                        // The response is turned back into JSON text and parsed by Gson;
                        // result.result holds this page's items.
                        val result : BackgroundImageItemJsonResult = gson.fromJson(response.toJSONObject().toJSONString(),BackgroundImageItemJsonResult::class.java)
                        uiThread {
                            val adapter : BackgroundImageAdapter = mRecyclerView.adapter as BackgroundImageAdapter
                            adapter.addItems(result.result)
                            mRecyclerView.adapter?.notifyDataSetChanged()
                            mSwipeRefreshLayout.isRefreshing = false;
                            // For example, if a page returns 20 items, the 20th item's cursor
                            // becomes mCursor. An empty page keeps the previous cursor, and a null
                            // cursor on the last item becomes "".
                            if (result.result.size > 0) {
                                mScrollListener.mCursor = result.result[result.result.size - 1].cursor ?: ""
                            }
                            // Clearing the flag lets the scroll listener ask for another page.
                            mScrollListener.mIsLoading = false
                        }
                    }
                }
                catch (e: Exception) {
                    Log.d("almond", "Error:" + e.message)
                    // A failed page stops the spinner and says so; pull to refresh asks again.
                    uiThread {
                        mSwipeRefreshLayout.isRefreshing = false
                        mScrollListener.mIsLoading = false
                        activity?.toast(NETWORK_ERROR_MESSAGE)
                    }
                }
            }
        }
    }

    fun resetListWithCategory(category : String ) {
        // Set before listBackgrounds, whose background block reads it when it builds the tags.
        mCategory = category
        ( mRecyclerView.adapter as BackgroundImageAdapter).resetItems()
        // Resetting the listener before listBackgrounds matters because listBackgrounds checks it to decide
        // whether a cursor was already loaded.
        mScrollListener.reset()
        listBackgrounds()
    }

    /**
     * Does the same as resetListWithCategory but keeps the current mCategory.
     */
    protected fun setupPullRefresh() {
        mSwipeRefreshLayout.setOnRefreshListener(object :  SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                ( mRecyclerView.adapter as BackgroundImageAdapter).resetItems()
                mScrollListener.reset()
                listBackgrounds()
            }
        })
        // The spinner cycles through these colours in order.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.color_primary,
                R.color.color_primary_dark,
                R.color.color_primary,
                R.color.color_primary_dark);
    }
}
