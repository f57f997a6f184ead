/*
 * Shows a dialog for choosing a background image for the quote editor. A category browser is added
 * as a child fragment and sits over a tabbed pager that holds one image list. Picking a category
 * filters that list and brings the pager back. Picking an image dismisses this dialog and opens a
 * crop dialog with a scaled bitmap read from the activity's cache. setupViewFragments must run
 * before setupViewPager, because the pager registers the lateinit list fragment created there.
 */
package com.dratebex.dailyPictureQuotes.design.fragments

import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.design.DesignActivity
import com.dratebex.dailyPictureQuotes.design.FragmentWithMovableTextView
import com.dratebex.dailyPictureQuotes.design.MovableTextView
import com.dratebex.dailyPictureQuotes.design.QuoteFrameLayout
import com.dratebex.dailyPictureQuotes.design.adapter.BackgroundImageItem
import com.dratebex.dailyPictureQuotes.design.fragments.background.BrowseCategoryFragment
import com.dratebex.dailyPictureQuotes.design.fragments.background.FreeBackgroundFragment
import lib.monmonja.library.extensions.getBitmapAndScaleWithHeight
import lib.monmonja.library.extensions.getFirebaseAnalytics
import lib.monmonja.library.extensions.trackScreen
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.act
import org.jetbrains.anko.support.v4.ctx
import java.io.File
import java.util.ArrayList

class BackgroundImageDialogFragment : CommonDialogFragment() {

    lateinit var  freeBackgroundFragment : FreeBackgroundFragment
    lateinit var  browseCategoryFragment : BrowseCategoryFragment
    /**
     * Looked up on first access through activity!!, so reading it before the fragment is attached
     * to an activity throws.
     */
    val quoteTextView : MovableTextView by lazy {
        activity!!.findViewById<QuoteFrameLayout>(R.id.quote_frame_layout).findViewById<MovableTextView>(R.id.quote_text_view)
    }
    lateinit var tabLayout : TabLayout
    lateinit var viewPager : ViewPager

    override var layoutResId: Int = R.layout.dialog_fragment_select_background

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view is force-unwrapped, so a null view throws here.
        view!!.findViewById<TextView>(R.id.top_label).text = "Background"
        (activity as DesignActivity).getFirebaseAnalytics().trackScreen(TAG)
        // Must come before setupViewPager, which reads freeBackgroundFragment created inside this
        // call.
        setupViewFragments(view)

        viewPager = view.findViewById<ViewPager>(R.id.view_pager)
        tabLayout = view.findViewById<TabLayout>(R.id.tab_layout)
        // Tabs are linked to the pager before its adapter is set; the single tab's title comes
        // from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager)
        setupViewPager(viewPager)

        view.findViewById<ImageButton>(R.id.cancel_btn).setOnClickListener({
            // Cancel redraws the shared quote text view before closing.
            quoteTextView.invalidate()
            dismiss()
            (activity as DesignActivity).showToolbar()
        })

        view.findViewById<ImageButton>(R.id.ok_btn).setOnClickListener({
            dismiss()
            (activity as DesignActivity).showToolbar()
        })

        // Opening the browser hides the selector button and the pager; browseCategoryFragment's
        // item click reverses exactly these three visibility changes.
        view.findViewById<Button>(R.id.category_selection_btn).setOnClickListener {
            browseCategoryFragment.view!!.visibility = View.VISIBLE
            view.findViewById<Button>(R.id.category_selection_btn).visibility = View.GONE
            view.findViewById<ViewPager>(R.id.view_pager).visibility = View.GONE
        }
    }

    private fun setupViewFragments(view: View) {
        freeBackgroundFragment = FreeBackgroundFragment()
        browseCategoryFragment = BrowseCategoryFragment()

        // The crop dialog is shown on the activity's fragment manager, so it does not depend on
        // this dialog's child fragment manager after dismiss.
        freeBackgroundFragment.mItemClick = {
            dismiss()
            openCropFragment(it)
        }

        // The clicked category's name becomes the filter for the image list before the browser is
        // hidden again.
        browseCategoryFragment.mItemClick = {
            freeBackgroundFragment.resetListWithCategory(it.name.toString())
            browseCategoryFragment.view!!.visibility = View.GONE
            view.findViewById<Button>(R.id.category_selection_btn).visibility = View.VISIBLE
            view.findViewById<ViewPager>(R.id.view_pager).visibility = View.VISIBLE
        }

        // The browser is pushed onto the child back stack under its class's simple name, inside
        // frame_layout.
        val transaction = childFragmentManager.beginTransaction()
        transaction.apply {
            transaction.add(R.id.frame_layout, browseCategoryFragment, BrowseCategoryFragment.TAG).addToBackStack(browseCategoryFragment::class.java.simpleName).commit()
        }
    }

    /**
     * Builds the path from the item id, so id 42 reads cacheDir/background-image/42.jpeg. It then
     * scales that image to a height of 300dp, converted to pixels through dip.
     */
    fun openCropFragment(item: BackgroundImageItem) {
        val cropDialogFragment = CropDialogFragment()
        val backgroundImage = File(act.cacheDir, "background-image")
        val uri = Uri.fromFile(File(backgroundImage, "${item.id}.jpeg"))
        // The bitmap is handed over through a property before show(), so the crop dialog has it
        // when it starts.
        cropDialogFragment.imageBitmap = ctx.getBitmapAndScaleWithHeight(uri, activity!!.dip(300))
        cropDialogFragment.show(activity!!.supportFragmentManager, CropDialogFragment.TAG)
    }

    /**
     * Only one page is registered, so the tab layout shows a single "Recent" tab.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(childFragmentManager)
        adapter.addFragment(freeBackgroundFragment, "Recent")
        viewPager.adapter = adapter
    }

    /**
     * Inner class so addFragment can reach the outer quoteTextView; pages and titles are kept in
     * two parallel lists matched by index.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getCount(): Int {
            return mFragmentList.size
        }

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        /**
         * Adding to both lists together keeps getItem and getPageTitle aligned. Each page receives
         * the shared quote text view when it is registered, which triggers its lazy lookup.
         */
        fun addFragment(fragment: FragmentWithMovableTextView, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
            fragment.setQuoteTextView(quoteTextView)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }
    }

    companion object {
        /**
         * Used both as the fragment tag and as the screen name sent to analytics.
         */
        val TAG = "BackgroundImageDialogFragment"
    }
}
