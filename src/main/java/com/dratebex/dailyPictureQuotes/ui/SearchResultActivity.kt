/*
 * Shows search results by hosting one ImageQuoteFragment in search mode, seeded with the query
 * from the launching intent. It logs a view-search-results analytics event with that term. The
 * toolbar search field is filled with the same query, and each later submit is handed to that same
 * fragment.
 */
package com.dratebex.dailyPictureQuotes.ui

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.support.v4.view.MenuItemCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.Menu
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.dratebex.dailyPictureQuotes.R
import lib.monmonja.library.extensions.EXTRA_SEARCH_QUERY
import lib.monmonja.library.extensions.goToFragment
import lib.monmonja.library.extensions.getFirebaseAnalytics
import lib.monmonja.library.extensions.setupAds
import org.jetbrains.anko.act

class SearchResultActivity : AppCompatActivity() {

    lateinit var mImageQuoteFragment: ImageQuoteFragment
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val adView = findViewById(R.id.ad_view) as AdView
        setupAds(this, adView)

        // The query and mode go into the arguments bundle before goToFragment adds the fragment.
        mImageQuoteFragment = ImageQuoteFragment()
        mImageQuoteFragment.arguments = Bundle()
        mImageQuoteFragment.arguments.putString(ImageQuoteFragment.ARG_SEARCH_QUERY, intent.getStringExtra(EXTRA_SEARCH_QUERY))
        mImageQuoteFragment.arguments.putString(ImageQuoteFragment.ARG_MODE, ImageQuoteFragment.MODE_SEARCH)
        goToFragment(supportFragmentManager, mImageQuoteFragment, true)
        trackSearchResult()
    }

    fun trackSearchResult() {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, intent.getStringExtra(EXTRA_SEARCH_QUERY))
        getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_SEARCH_RESULTS, bundle)
    }

    /**
     * Closes the activity in one step, rather than letting the default handler pop any fragment
     * back stack entries first.
     */
    override fun onBackPressed() {
        finish()
    }

    fun setupSearch(menu: Menu) {
        val searchItem = menu.findItem(R.id.action_search)
        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView

        // Assumes current activity is the searchable activity
        val manager = act.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView.setSearchableInfo(manager.getSearchableInfo(act.componentName))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Updates the existing fragment. Returning false lets the SearchView also perform
                // its default submit handling.
                mImageQuoteFragment.setSearchQuery(query!!)
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                return false
            }

        })
        // Expands the field so it opens with the query already in place.
        searchView.setIconified(false)

        // Setting the text does not submit it, so the fragment is not asked to search again.
        val searchTextArea = searchView.findViewById(R.id.search_src_text) as SearchView.SearchAutoComplete
        searchTextArea.setText(intent.getStringExtra(EXTRA_SEARCH_QUERY))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_search, menu)
        setupSearch(menu)
        return true
    }

}
