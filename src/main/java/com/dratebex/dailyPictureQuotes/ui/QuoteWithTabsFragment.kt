/*
 * Shows quote pictures in a tabbed pager: a fixed "Recent" page at index 0, then one
 * ImageQuoteFragment per topic row read from the quote database. The inner adapter holds two
 * parallel lists of pages and titles, and the TabLayout takes its titles from them. Selecting a
 * page makes that page reset and refresh, and its index is saved so the last tab can be reopened
 * when the settings allow it. refreshAdapter rebuilds every page from the database.
 */
package com.dratebex.dailyPictureQuotes.ui

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dratebex.dailyPictureQuotes.DailyImageApplication
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.adapter.Topic
import com.dratebex.dailyPictureQuotes.database.Topics
import com.dratebex.dailyPictureQuotes.database.getDailyQuoteDatabase
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.support.v4.ctx
import org.jetbrains.anko.support.v4.defaultSharedPreferences

class QuoteWithTabsFragment : Fragment() {

    lateinit var tabLayout: TabLayout
    lateinit var viewPager: ViewPager
    lateinit var adapter: ViewPagerAdapter


    /**
     * Uses the base class view when there is one; otherwise it inflates the tabbed layout without
     * attaching it to the container.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val afterInflated = super.onCreateView(inflater, container, savedInstanceState)
        if (afterInflated == null) {
            return inflater!!.inflate(R.layout.fragment_quotes_with_tabs, container, false)
        } else
            return afterInflated
    }

    override fun onViewCreated(
        view: View?,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        tabLayout = view!!.findViewById(R.id.tab_layout) as TabLayout
        viewPager = view.findViewById(R.id.view_pager) as ViewPager
        tabLayout.setupWithViewPager(viewPager);

        setupViewPager(viewPager)
    }

    private fun setupViewPager(viewPager: ViewPager) {

        adapter = ViewPagerAdapter(childFragmentManager)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // This fires only when the shown page changes. The new page reloads its quotes, and
            // its index becomes the tab to restore next time.
            override fun onPageSelected(position: Int) {
                adapter.loadDataFromFragment(position)
                defaultSharedPreferences.edit().putInt(DailyImageApplication.PREF_LAST_TAB_OPEN, position).apply()
            }
        })

        addAllFragment()
        viewPager.adapter = adapter

        // The restore setting defaults to yes when unset, so a first launch reopens the saved tab,
        // or page 0 if none was saved.
        if (defaultSharedPreferences.getString(SettingsFragment.PREF_LAST_TAB, SettingsFragment.LAST_TAB_YES)
            == SettingsFragment.LAST_TAB_YES) {
            viewPager.currentItem = defaultSharedPreferences.getInt(DailyImageApplication.PREF_LAST_TAB_OPEN, 0)

            // Posting defers the load until this setup pass ends. It also covers a restored index
            // of 0, where the current item does not change and onPageSelected is not called.
            viewPager.post(object : Runnable {
                override fun run() {
                    adapter.loadDataFromFragment(viewPager.currentItem)
                }
            })
        } else {
            // With restoring off, the saved index is reset to 0, so switching restoring back on
            // later starts on the first tab.
            defaultSharedPreferences.edit().putInt(DailyImageApplication.PREF_LAST_TAB_OPEN, 0).apply()
        }
    }


   /**
    * Page order is Recent first, then topics sorted by the ascending order column. Each topic page
    * is built from its name and titled with its value.
    */
   fun addAllFragment() {
        adapter.addFragment(ImageQuoteFragment.newInstance(), "Recent")
        ctx.getDailyQuoteDatabase().use{
            select(Topics.NAME.rep).orderBy(Topics.ORDER.rep, SqlOrderDirection.ASC).exec {
                val topics = parseList(object :
                    RowParser<Topic> {
                    override fun parseRow(columns: Array<Any?>): Topic = Topic(columns[0].toString(),columns[1].toString(),columns[2].toString())
                })

                for ((id, name, value) in topics) {
                    adapter.addFragment(ImageQuoteFragment.withTag(name), value)
                }
            }
        }

    }

    fun refreshFavoriteIds() {
        (viewPager.adapter as ViewPagerAdapter).refreshFavoriteIds()
    }

    /**
     * This jumps to page 0, then clears and refills both lists. Because getItemPosition returns
     * POSITION_NONE, notifyDataSetChanged makes the pager drop and recreate every page instead of
     * keeping the old fragments.
     */
    fun refreshAdapter() {
        viewPager.currentItem = 0
        adapter.removeAll()
        addAllFragment()
        adapter.notifyDataSetChanged()
    }

    /**
     * Fragments and titles sit in two private lists that only addFragment and removeAll change,
     * and always together, so index i in one matches index i in the other.
     */
    inner class ViewPagerAdapter : FragmentStatePagerAdapter {

        private val mFragmentList = ArrayList<ImageQuoteFragment>()
        private val mFragmentTitleList = ArrayList<String>()

        constructor(manager: FragmentManager) : super(manager) {
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        override fun getItem(position: Int): ImageQuoteFragment {
            return mFragmentList[position]
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }


        fun addFragment(fragment: ImageQuoteFragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        fun removeAll() {
            mFragmentList.clear()
            mFragmentTitleList.clear()
        }

        override fun getItemPosition(`object`: Any?): Int {
            return POSITION_NONE
        }

        fun loadDataFromFragment(position: Int) {
            mFragmentList[position].resetAndRefresh()
        }

        fun refreshFavoriteIds() {
            for (fragment in mFragmentList)
                fragment.refreshFavoriteIds()
        }
    }

}
