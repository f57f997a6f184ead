/*
 * Drives search end to end against the test quote server. A query submitted in MainActivity's
 * toolbar opens SearchResultActivity, whose own search box shows that query, lists the matching
 * quotes and can replace it. The refined query is carried to DetailActivity on a row tap and
 * survives a stop and restart. A query with no match empties the list and shows the empty text.
 * searchView and shownTexts read the toolbar's action view and the adapter's data.
 */
package com.dratebex.dailyPictureQuotes

import android.support.v4.view.MenuItemCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.dratebex.dailyPictureQuotes.adapter.QuoteImageAdapter
import com.dratebex.dailyPictureQuotes.ui.DetailActivity
import com.dratebex.dailyPictureQuotes.ui.MainActivity
import com.dratebex.dailyPictureQuotes.ui.SearchResultActivity
import lib.monmonja.library.extensions.EXTRA_SEARCH_QUERY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private fun searchView(activity: AppCompatActivity): SearchView {
        val item = (activity.findViewById(R.id.toolbar) as Toolbar).menu.findItem(R.id.action_search)
        return MenuItemCompat.getActionView(item) as SearchView
    }

    /**
     * Reads the adapter's data rather than row views, so it sees loaded results before they are
     * laid out.
     */
    private fun shownTexts(activity: AppCompatActivity) =
            ((activity.findViewById(R.id.recycler_view) as RecyclerView).adapter as QuoteImageAdapter).mData.map { it.text_quote }

    @Test
    fun toolbarSearchOpensResultsAndTheirSearchBoxRefinesThem() {
        useQuoteServer()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Passing true submits the query, as pressing search does.
        searchView(main).setQuery("friend", true)
        // Robolectric records started intents instead of launching them, so the results activity
        // is built from this intent below.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SearchResultActivity::class.java.name, intent.component.className)
        assertEquals("friend", intent.getStringExtra(EXTRA_SEARCH_QUERY))

        val controller = Robolectric.buildActivity(SearchResultActivity::class.java, intent).setup()
        val results = controller.get()
        val box = searchView(results).findViewById<TextView>(R.id.search_src_text)
        assertTrue("the search box stands open", box.isShown)
        assertEquals("friend", box.text.toString())
        waitUntil("results for \"friend\"") { shownTexts(results).isNotEmpty() }
        assertEquals(listOf("A good friend is a lamp on a long road.",
                "Friends are the people who stay after the music stops."), shownTexts(results))

        searchView(results).setQuery("tea", true)
        waitUntil("results for \"tea\"") { shownTexts(results) == listOf("A cup of tea and a clear sky can be enough.") }
        val list = results.findViewById(R.id.recycler_view) as RecyclerView
        // Adapter data can arrive before rows are laid out, and the click needs the row view
        // itself.
        waitUntil("the row for \"tea\"") { list.childCount == 1 }
        list.getChildAt(0).performClick()
        // The detail screen gets the refined query, not the one first typed.
        assertEquals("tea", shadowOf(results).nextStartedActivity.getStringExtra(DetailActivity.EXTRA_SEARCH_QUERY))

        controller.pause().stop().restart().start().resume()
        waitUntil("results again after coming back") { shownTexts(results).isNotEmpty() }
        assertEquals("the refined query's rows come back", listOf("A cup of tea and a clear sky can be enough."), shownTexts(results))

        // cleared holds whether the most recent change notification left the list empty; it is
        // checked right after the submit, before any waitUntil runs the looper.
        var cleared = false
        list.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { cleared = list.adapter.itemCount == 0 }
        })
        searchView(results).setQuery("zebra", true)
        assertTrue("the list is told that the old rows are gone", cleared)
        val empty = results.findViewById(R.id.empty_text_view) as TextView
        // A page still asked for the old rows may answer first; each answer stops the spinner.
        waitUntil("no result for \"zebra\" and the spinner stopped") {
            empty.isShown && !results.mImageQuoteFragment.mSwipeRefreshLayout.isRefreshing
        }
        assertEquals("No search result", empty.text.toString())
    }
}
