/*
 * Lets the user pick the quote's font in a dialog with two tabs. The quote's MovableTextView is
 * taken from the design screen's frame and handed to each page. The font path is recorded when the
 * view is created. Cancel writes that path back and redraws the quote, while OK closes the dialog
 * and keeps whatever font the quote now holds.
 */
package com.dratebex.dailyPictureQuotes.design.fragments

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.design.DesignActivity
import com.dratebex.dailyPictureQuotes.design.FragmentWithMovableTextView
import com.dratebex.dailyPictureQuotes.design.MovableTextView
import com.dratebex.dailyPictureQuotes.design.QuoteFrameLayout
import lib.monmonja.library.extensions.getFirebaseAnalytics
import lib.monmonja.library.extensions.trackScreen

/**
 * Picks the quote's font from the free and the downloaded fonts. A picked font shows on the quote
 * at once; Cancel puts the font back, OK keeps it.
 */
class TextFamilyDialogFragment : CommonDialogFragment() {

    companion object {
        val TAG = "TextFamilyDialogFragment"
    }

    override var layoutResId = R.layout.dialog_fragment_text_family

    /**
     * Resolved on first use, in onViewCreated, when the activity is attached. Either !! throws if
     * activity_design lacks the frame or the quote view.
     */
    val quoteTextView: MovableTextView by lazy {
        activity.findViewById<QuoteFrameLayout>(R.id.quote_frame_layout)!!.findViewById<MovableTextView>(R.id.quote_text_view)!!
    }

    /**
     * The font path from before the dialog opened. Null stands for the default typeface, so Cancel
     * can restore that as well.
     */
    private var originalFontPath: String? = null

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view!!.findViewById<TextView>(R.id.top_label)!!.text = "Font"
        (activity as DesignActivity).getFirebaseAnalytics().trackScreen(TAG)
        // Recorded before the pages are built, so any font they apply later can still be undone.
        originalFontPath = quoteTextView.data.fontPath

        val viewPager = view.findViewById<ViewPager>(R.id.view_pager)!!
        val adapter = ViewPagerAdapter(childFragmentManager)
        // The order of these calls sets the tab order: position 0 is Free and position 1 is
        // Downloaded.
        adapter.addFragment(FreeFontFragment(), "Free")
        adapter.addFragment(DownloadedFontFragment(), "Downloaded")
        viewPager.adapter = adapter
        view.findViewById<TabLayout>(R.id.tab_layout)!!.setupWithViewPager(viewPager)

        view.findViewById<ImageButton>(R.id.cancel_btn)!!.setOnClickListener {
            quoteTextView.data.fontPath = originalFontPath
            // MovableTextView's invalidate also requests a layout when the restored font changes
            // the text's size.
            quoteTextView.invalidate()
            dismiss()
        }

        view.findViewById<ImageButton>(R.id.ok_btn)!!.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Pages and their titles, in two lists sharing an index; each page gets the quote view.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val fragments = ArrayList<Fragment>()
        private val titles = ArrayList<String>()

        override fun getCount(): Int = fragments.size

        override fun getItem(position: Int): Fragment = fragments[position]

        override fun getPageTitle(position: Int): CharSequence = titles[position]

        /**
         * Handing the view over first spares each page the fallback lookup through the activity.
         */
        fun addFragment(fragment: FragmentWithMovableTextView, title: String) {
            fragment.setQuoteTextView(quoteTextView)
            fragments.add(fragment)
            titles.add(title)
        }
    }
}
