package com.dratebex.dailyPictureQuotes.design

import android.support.v4.app.Fragment
import android.view.View
import com.dratebex.dailyPictureQuotes.R

/**
 * Base of the pages shown in the design dialogs' pagers. The dialog hands each page the quote
 * view through [setQuoteTextView] before the page is shown.
 */
open class FragmentWithMovableTextView : Fragment() {
    private var mQuoteTextView: MovableTextView? = null

    /**
     * The quote view handed over by the dialog; when none was (a page recreated by the system),
     * it is looked up in the activity.
     */
    val quoteTextView: MovableTextView?
        get() = mQuoteTextView ?: activity?.findViewById<View>(R.id.quote_text_view) as? MovableTextView

    fun setQuoteTextView(view: MovableTextView) {
        mQuoteTextView = view
    }
}
