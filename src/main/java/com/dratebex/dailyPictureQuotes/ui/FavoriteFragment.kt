/*
 * Shows the saved favorite quotes from the local database in a list, highest id first.
 * setupRecyclerLayout attaches the adapter and the pull-to-refresh listener. onViewCreated runs
 * the first refresh, which queries the favorites table, parses each row into a Favorite, appends
 * the results to the adapter and stops the refresh spinner. A pull clears the adapter before
 * reloading.
 */
package com.dratebex.dailyPictureQuotes.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.adapter.Favorite
import com.dratebex.dailyPictureQuotes.adapter.FavoriteAdapter
import com.dratebex.dailyPictureQuotes.database.FavoriteTable
import com.dratebex.dailyPictureQuotes.database.getDailyQuoteDatabase
import lib.monmonja.library.views.fragments.RecyclerViewFragment
import lib.monmonja.library.views.recycler.SpacesItemDecoration
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.support.v4.act
import org.jetbrains.anko.support.v4.ctx

class FavoriteFragment : RecyclerViewFragment() {
    /**
     * Assigned in setupRecyclerLayout; refresh and the swipe listener read it, so the lateinit
     * access throws if either runs before that assignment.
     */
    private lateinit var mImageAdapter : FavoriteAdapter

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater : LayoutInflater?, container : ViewGroup?,
            savedInstanceState : Bundle?) : View? {
        // Inflates fragment_list_quote only when the base class returns no view.
        val contentView = super.onCreateView(inflater, container, savedInstanceState)
                ?: inflater!!.inflate(R.layout.fragment_list_quote, container, false)
        // Keeps this fragment instance, and the adapter it holds, across configuration changes.
        retainInstance = true
        setHasOptionsMenu(true)

        return contentView
    }

    override fun onViewCreated(view : View?, savedInstanceState : Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        refresh()
    }

    override fun setupRecyclerLayout() {
        super.setupRecyclerLayout()

        mRecyclerView.run {
            layoutManager = LinearLayoutManager(act)
            mImageAdapter = FavoriteAdapter(activity as AppCompatActivity)
            adapter = mImageAdapter
            addItemDecoration(SpacesItemDecoration(activity))
        }

        mSwipeRefreshLayout.setOnRefreshListener {
            // refresh only appends through addItems, so without this reset each pull would
            // duplicate the whole list.
            mImageAdapter.resetItems()
            refresh()
        }
    }


    private fun refresh(){
        ctx.getDailyQuoteDatabase().use {
            // DESC on the id column puts the row with the largest id first.
            select(FavoriteTable.NAME.rep).orderBy(FavoriteTable.FIELD_ID.rep, SqlOrderDirection.DESC).exec {
                val favorites = parseList(object : RowParser<Favorite> {
                    override fun parseRow(columns : Array<Any?>) : Favorite {
                        // Columns are read by position, so the table's column order must match.
                        // Column 0 must be a Long, which is turned into a String, and columns 1 to
                        // 3 must be Strings. Any other type fails the cast and throws.
                        return Favorite(
                                (columns[0] as Long).toString(),
                                columns[1] as String,
                                columns[2] as String,
                                columns[3] as String
                        )
                    }
                })

                mImageAdapter.addItems(favorites)
                mRecyclerView.adapter.notifyDataSetChanged()

                // Stops the spinner after both the first load and a pull-to-refresh.
                mSwipeRefreshLayout.isRefreshing = false

                checkEmptyView()
            }

        }
    }
}
