package lib.monmonja.library.views.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View

import lib.monmonja.library.R

/**
 * A fragment around a RecyclerView in a SwipeRefreshLayout, with an empty-list text (the views
 * recycler_view, swipe_refresh_layout and empty_text_view of fragment_list_quote). Subclasses
 * inflate the layout in onCreateView and set the list up in [setupRecyclerLayout], which runs once
 * the view exists.
 */
open class RecyclerViewFragment : Fragment() {
    lateinit var mRecyclerView: RecyclerView
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (view == null) return
        mRecyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)!!
        mSwipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!
        setupRecyclerLayout()
    }

    /** Sets up [mRecyclerView] (layout manager, adapter, decorations); called from onViewCreated. */
    open fun setupRecyclerLayout() {
        mRecyclerView.setHasFixedSize(false)
    }

    /** Shows the empty text when the list has no adapter or no items, and hides it otherwise. */
    fun checkEmptyView() {
        val emptyView = view?.findViewById<View>(R.id.empty_text_view) ?: return
        val adapter = if (::mRecyclerView.isInitialized) mRecyclerView.adapter else null
        emptyView.visibility = if (adapter == null || adapter.itemCount == 0) View.VISIBLE else View.GONE
    }
}
