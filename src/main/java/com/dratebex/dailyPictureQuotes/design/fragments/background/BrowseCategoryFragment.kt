/*
 * Shows background categories in a two-column staggered grid, loading them page by page from a
 * JSON-RPC 2.0 call. onViewCreated finds the views and calls setupRecyclerLayout, which wires up
 * the scroll listener, the adapter, the empty-state observer and pull-to-refresh, then loads the
 * first page with an empty cursor. listCategories sends the request off the main thread and parses
 * the reply with Gson. Back on the UI thread it appends the items, stores the last item's cursor
 * in the scroll listener and clears its loading flag. Pull-to-refresh clears the adapter and the
 * listener, then starts again from the empty cursor.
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
import com.dratebex.dailyPictureQuotes.design.adapter.BackgroundCategoryAdapter
import com.dratebex.dailyPictureQuotes.design.adapter.BackgroundCategoryItem
import com.dratebex.dailyPictureQuotes.design.adapter.BackgroundCategoryItemJsonResult

import com.thetransactioncompany.jsonrpc2.JSONRPC2Request

import java.util.HashMap

import lib.monmonja.library.extensions.NETWORK_ERROR_MESSAGE
import lib.monmonja.library.views.recycler.StaggeredGridLayoutScrollListener

import org.jetbrains.anko.async
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

public open class BrowseCategoryFragment : FragmentWithMovableTextView() {

    companion object {
        public var TAG :String = "BrowseCategoryFragment"
    }

    public lateinit var mRecyclerView : RecyclerView
    public lateinit var mSwipeRefreshLayout : SwipeRefreshLayout
    public lateinit var mEmptyLinearLayout : LinearLayout
    public lateinit var mAdapter : BackgroundCategoryAdapter
    public lateinit var mScrollListener : StaggeredGridLayoutScrollListener
    /**
     * The adapter's click lambda reads this at tap time, so the host must assign it before any
     * item is tapped, or the lateinit read throws.
     */
    public lateinit var mItemClick : (BackgroundCategoryItem) -> Unit

    /**
     * Uses the superclass's view when it returns one and inflates the category layout only
     * otherwise; retaining the instance keeps this fragment object, and its fields, across
     * configuration changes.
     */
    public override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState : Bundle? ) : View? {
        var contentView = super.onCreateView(inflater, container, savedInstanceState)
        if (contentView == null) {
            contentView = inflater!!.inflate(R.layout.fragment_background_category, container, false)
        }
        setRetainInstance(true)
        setHasOptionsMenu(true)
        return contentView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?)  {
        super.onViewCreated(view, savedInstanceState)

        // set up the RecyclerView
        mRecyclerView = view!!.findViewById(R.id.recycler_view) as RecyclerView
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout) as SwipeRefreshLayout
        mEmptyLinearLayout = view.findViewById(R.id.empty_layout) as LinearLayout

        setupRecyclerLayout()
    }

    private fun setupRecyclerLayout() {
        // The listener calls back with the next cursor as the grid scrolls; it also tracks which
        // cursors are loaded or loading, so it must exist before the first listCategories call.
        mScrollListener = StaggeredGridLayoutScrollListener({
            cursor -> listCategories(cursor)
        })
        mRecyclerView.addOnScrollListener(mScrollListener)
        mRecyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        mAdapter = BackgroundCategoryAdapter(activity as AppCompatActivity, false, {
            mItemClick.invoke(it)
        })

        // Only full data changes and range removals update the empty layout; the
        // notifyDataSetChanged after each page arrives goes through onChanged.
        mAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver(){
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
        // This runs after the adapter and refresh layout exist, because listCategories() uses both.
        listCategories()
    }

    /**
     * The empty layout is shown at zero items and hidden for any other count.
     */
    private fun checkAdapterIsEmpty() {
        if(mAdapter.itemCount == 0) mEmptyLinearLayout.visibility = View.VISIBLE else mEmptyLinearLayout.visibility = View.GONE
    }


    /**
     * The body runs on a background thread, and every view and listener change is posted through
     * uiThread. A cursor the listener reports as already loaded or loading makes the call do
     * nothing. The default empty cursor asks for the first page.
     */
    public fun listCategories(cursor : String = "") = async {
        if(!mScrollListener.cursorLoadedOrLoading(cursor)) {
            uiThread {
                mSwipeRefreshLayout.isRefreshing = true
            }
            val params = HashMap<String, Any>()
            params.put("cursor", cursor)
            // Create a new JSON-RPC 2.0 request
            val jsonRequest = JSONRPC2Request("get_background_category", params, "req-001")
            // The JSON-RPC session is shared through the application object rather than created
            // per request.
            val session = (activity.application as DailyImageApplication).mJsonRPC2Session
            try {

                val response = session.send(jsonRequest)
                if (response != null) {
                    val gson = Gson()
                    // The response is turned back into JSON text so that Gson can map it onto the
                    // result type, whose result field holds this page's items.
                    val backgroundCategoryResult = gson.fromJson(response.toJSONObject().toJSONString(), BackgroundCategoryItemJsonResult::class.java)
                    uiThread {
                        ( mRecyclerView.adapter as BackgroundCategoryAdapter).addItems(backgroundCategoryResult.result)
                        mRecyclerView.adapter.notifyDataSetChanged()
                        mSwipeRefreshLayout.isRefreshing = false
                        if(backgroundCategoryResult.result.isNotEmpty()) {
                            // The next page starts from the last item's cursor; for a page of 10
                            // items that is the cursor of item 9. A null cursor is stored as an
                            // empty string, and an empty page leaves the stored cursor unchanged.
                            mScrollListener.mCursor = backgroundCategoryResult.result[backgroundCategoryResult.result.size -1].cursor ?: ""
                        }
                        mScrollListener.mIsLoading = false
                    }
                }
            } catch (e: Exception) {
                // Any exception from sending or parsing lands here, and its message is logged
                // before the UI is reset.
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

    /**
     * Each pull clears the adapter, resets the scroll listener and requests the first page again.
     */
    protected fun setupPullRefresh() {
        // Setup refresh listener which triggers new data loading
        mSwipeRefreshLayout.setOnRefreshListener {
            (mRecyclerView.adapter as BackgroundCategoryAdapter).resetItems()
            // The listener is reset before listCategories() so that the empty first-page cursor is
            // checked against the cleared listener state.
            mScrollListener.reset()
            listCategories()
        }
        // Configure the refreshing colors
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.color_primary,
                R.color.color_primary_dark,
                R.color.color_primary,
                R.color.color_primary_dark
        )
    }
}
