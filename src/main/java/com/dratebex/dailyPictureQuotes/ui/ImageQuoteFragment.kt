/*
 * Shows image quotes in a two-column staggered grid and loads them page by page from a JSON-RPC
 * service, either as a plain list, as search results, or filtered by a tag. setupRecyclerLayout
 * builds the adapter and a scroll listener that asks refresh for the page after a cursor, and
 * swipe-to-refresh clears the list through resetAndRefresh. refresh runs in the background, skips
 * cursors the listener already has, and appends a page only if it follows the current last item.
 * The query and tag come from the arguments and shape every request.
 */
package com.dratebex.dailyPictureQuotes.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.adapter.QuoteImageAdapter
import com.dratebex.dailyPictureQuotes.adapter.QuoteImageJsonResult
import com.dratebex.dailyPictureQuotes.extensions.myApp
import com.dratebex.dailyPictureQuotes.utils.PreferenceUtils

import java.util.concurrent.Future

import lib.monmonja.library.extensions.debug
import lib.monmonja.library.extensions.getFirebaseAnalytics
import lib.monmonja.library.extensions.request
import lib.monmonja.library.extensions.trackScreen
import lib.monmonja.library.views.fragments.RecyclerViewFragment
import lib.monmonja.library.views.recycler.SpacesItemDecoration
import lib.monmonja.library.views.recycler.StaggeredGridLayoutScrollListener

import org.jetbrains.anko.async
import org.jetbrains.anko.support.v4.act
import org.jetbrains.anko.support.v4.ctx
import org.jetbrains.anko.uiThread

class ImageQuoteFragment : RecyclerViewFragment() {
    /**
     * Set by setupRecyclerLayout; until then the lateinit adapter and scroll listener are
     * unassigned, so refreshFavoriteIds and resetAndRefresh return early while it is false.
     */
    private var hasInit: Boolean = false
    private lateinit var mImageAdapter : QuoteImageAdapter
    lateinit var mScrollListener : StaggeredGridLayoutScrollListener
    /**
     * A non-empty query switches refresh to the search method and adds a query parameter.
     */
    private var mSearchQuery = ""
    /**
     * A non-blank tag adds a tags parameter and stops onStart from loading the plain list.
     */
    private var mTag = ""

    enum class MODE {
        NORMAL, SEARCH
    }

    private var mode = MODE.NORMAL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var contentView = super.onCreateView(inflater, container, savedInstanceState)
        if (contentView == null) {
            contentView = inflater!!.inflate(R.layout.fragment_list_quote, container, false)
        }

        // Keeps this instance, with its query, tag and adapter, across configuration changes.
        retainInstance = true
        setHasOptionsMenu(true)
        // Missing keys fall back to empty strings, which leaves the plain, untagged list.
        arguments?.let {
            mSearchQuery = it.getString(ARG_SEARCH_QUERY, "")
            mTag = it.getString(ARG_TAG, "")
        }

        if (mSearchQuery.isNotBlank()) {
            mode = MODE.SEARCH
        }
        return contentView
    }
    override fun onStart() {
        super.onStart()
        // Search mode takes the query from the arguments again and reloads from scratch. Otherwise
        // only an untagged fragment loads on start, and a tagged one loads nothing here.
        if (arguments?.getString(ARG_MODE, "") == MODE_SEARCH) {
            // setup view
            (view?.findViewById<View>(R.id.empty_text_view) as TextView).text = "No search result"
            val search = arguments?.getString(ARG_SEARCH_QUERY, "") ?: ""
            setSearchQuery(search)
        } else if (mTag.isBlank()

        ) {
            refresh()
        }
    }

    fun refreshFavoriteIds() {
        if (!hasInit || mRecyclerView.adapter == null) return
        mImageAdapter.refreshFavoriteIds()
        // One slot per grid column, matching the two spans set in setupRecyclerLayout.
        val mFirstVisibleItemsGrid = IntArray(2)
        (mRecyclerView.layoutManager as StaggeredGridLayoutManager).findFirstVisibleItemPositions(mFirstVisibleItemsGrid)
        // Rebinds the seven positions from the first visible item of the first column, so if that
        // item is 10, items 10 to 16 redraw with the new favorite state.
        for (i in 0..6)
            mRecyclerView.adapter.notifyItemChanged((mFirstVisibleItemsGrid[0] + i))
    }
    override fun setupRecyclerLayout() {
        super.setupRecyclerLayout()
        hasInit = true
        // The listener passes the cursor of the page it wants next.
        mScrollListener = StaggeredGridLayoutScrollListener {
            refresh(cursor = it)
        }

        mRecyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

        mImageAdapter = QuoteImageAdapter(activity as AppCompatActivity, mSearchQuery, mTag)

        mRecyclerView.adapter = mImageAdapter

        mRecyclerView.addItemDecoration(SpacesItemDecoration(activity!!))
        mRecyclerView.addOnScrollListener(mScrollListener)

        mSwipeRefreshLayout.setOnRefreshListener {
            resetAndRefresh()
        }
    }

    fun resetAndRefresh() {
        // A page selected before its view exists has nothing to clear yet; it loads once set up.
        if (!hasInit) return
        // The list is cleared on the main thread, where the RecyclerView reads it, and told so;
        // a page still on its way from before is dropped when it arrives (see refresh).
        mImageAdapter.resetItems()
        mImageAdapter.notifyDataSetChanged()
        mScrollListener.reset()
        refresh()
    }

    fun setSearchQuery(query: String) {
        mSearchQuery = query
        mImageAdapter.mSearchQuery = query
        // onStart reloads from the arguments, so a return to the screen keeps the current query.
        arguments?.putString(ARG_SEARCH_QUERY, query)
        resetAndRefresh()
    }

    /**
     * An empty cursor asks for the first page. The work runs on a background thread, and only the
     * spinner and the empty-view check are posted to the UI thread.
     */
    fun refresh(cursor: String = ""): Future<Unit> {
        return async {
            // An empty adapter means this is the first page, so the screen is tracked once per
            // load, named after the tag.
            if (mImageAdapter.itemCount == 0) {
                ctx.getFirebaseAnalytics().trackScreen("$mTag Fragment")
            }

            // Stops a second request for a cursor that is already loading or loaded.
            if (mScrollListener.cursorLoadedOrLoading(cursor)) {
                debug(ctx, "cursor loaded")
                return@async
            }

            uiThread {
                mSwipeRefreshLayout.isRefreshing = true
            }

            var method = "list_daily_image_quote"
            val params = HashMap<String, Any?>()

            if (mSearchQuery.isNotEmpty()) {
                method = "search_daily_image_quote"
            }

            params["cursor"] = cursor

            if (mSearchQuery.isNotEmpty()) {
                params["query"] = mSearchQuery
            }

            if (mTag.isNotBlank()) {
                params["tags"] = mTag
            }

            // Sent only when the preference yields a non-empty value.
            val languageParam = PreferenceUtils.getInstance(activity).languageParam
            if (languageParam.isNotEmpty()) {
                params["languages"] = languageParam
            }

            request(
                    act.myApp.mJsonRPC2Session,
                    ctx,
                    method,
                    params,
                    QuoteImageJsonResult::class.java
            ) {
                val quoteResult = it as QuoteImageJsonResult
                // A page is added only where it follows the list: after the item whose cursor it
                // was asked with, or on an empty list for the first page. A page asked for before
                // a reset would repeat or skip items, so it is dropped.
                val follows = cursor == (mImageAdapter.mData.lastOrNull()?.cursor ?: "")
                if (quoteResult.result.isNotEmpty() && follows) {
                    mImageAdapter.addItems(quoteResult.result)
                    mRecyclerView.adapter.notifyDataSetChanged()
                    // The last item's cursor becomes the one the listener asks with next, and a
                    // null cursor is stored as empty. The list is not empty here, so the index is
                    // at least 0.
                    mScrollListener.mCursor = quoteResult.result[Math.max(quoteResult.result.size - 1, 0)].cursor ?: ""
                }
                // Every answer, added, empty or dropped, ends the loading and the spinner.
                mScrollListener.mIsLoading = false
                mSwipeRefreshLayout.isRefreshing = false
                uiThread {
                    checkEmptyView()
                }
            }
        }
    }

    companion object {
        /**
         * Bundle keys read in onCreateView and onStart. ARG_MODE must equal MODE_SEARCH for
         * onStart to take the search path.
         */
        val ARG_MODE = "arg_mode"
        val ARG_TAG = "arg_tag"
        val ARG_SEARCH_QUERY = "arg_search_query"
        val MODE_SEARCH = "mode_search"

        fun newInstance(): ImageQuoteFragment {
            return ImageQuoteFragment()
        }

        /**
         * Without a search query, this fragment lists only quotes with the given tag, and it does
         * not load in onStart.
         */
        fun withTag(tag: String): ImageQuoteFragment {
            val fragment = ImageQuoteFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_TAG, tag)
            }
            return fragment
        }
    }
}
