/*
 * Lets the user change the quote text's color and alpha with a live preview. It edits the data of
 * the activity's MovableTextView directly and redraws the view after every change. onViewCreated
 * saves the current color, base color and alpha before it wires up the color selector, the alpha
 * seek bar and the buttons. Cancel writes those saved values back, while OK keeps the edits. Both
 * buttons dismiss the dialog and then show the DesignActivity toolbar again.
 */
package com.dratebex.dailyPictureQuotes.design.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.design.ColorSelectorView
import com.dratebex.dailyPictureQuotes.design.DesignActivity
import com.dratebex.dailyPictureQuotes.design.MovableTextView
import com.dratebex.dailyPictureQuotes.design.QuoteFrameLayout

import lib.monmonja.library.extensions.firebaseAnalytics
import lib.monmonja.library.extensions.trackScreen

import org.jetbrains.anko.onClick

class TextColorDialogFragment : CommonDialogFragment() {
    lateinit var mColorSelectorView: ColorSelectorView
    /**
     * Overrides the layout resource declared by CommonDialogFragment with the text color layout.
     */
    override var layoutResId = R.layout.dialog_fragment_text_color
    lateinit var alphaSizeSeekBar: SeekBar
    lateinit var alphaSizeValueTxt: TextView

    /**
     * These values are placeholders until onViewCreated copies in the text view's current values.
     * Cancel restores the text from these three fields.
     */
    var originalColor = Color.BLACK
    var originalColorBase = Color.BLACK
    var originalAlpha = 255

    /**
     * Looked up inside the activity's quote frame layout on first use, then cached for the
     * fragment's lifetime. First use is in onViewCreated, so the activity's views must exist by
     * that point.
     */
    val quoteTextView: MovableTextView by lazy {
        activity.findViewById<QuoteFrameLayout>(R.id.quote_frame_layout)
                .findViewById<MovableTextView>(R.id.quote_text_view)
    }
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view!!.findViewById<TextView>(R.id.top_label).text = "Text Color"

        val activity = getActivity() as DesignActivity
        activity.firebaseAnalytics.trackScreen(TAG)

        originalColor = quoteTextView.data.textColor
        originalColorBase = quoteTextView.data.textColorBase
        originalAlpha = quoteTextView.data.textAlpha

        mColorSelectorView = view!!.findViewById<ColorSelectorView>(R.id.color_selector_view)
        mColorSelectorView.setListener(object : ColorSelectorView.Listener{
            // Stores both the chosen color and its base color, so the selector can later be set
            // back to the same base color.
            override fun colorSelected(color: Int, baseColor: Int) {
                quoteTextView.data.textColor = color
                quoteTextView.data.textColorBase = baseColor

                quoteTextView.invalidate()
            }
        })
        // Pre-selects the text's current base color so the selector matches what is already shown.
        mColorSelectorView.setSelectedBaseColor(quoteTextView.data.textColorBase)

        setupAlphaSeekBar(view)

        // Restores all three saved values before dismissing, which undoes every change made in
        // this dialog.
        view!!.findViewById<ImageButton>(R.id.cancel_btn).setOnClickListener {
            quoteTextView.data.textColor = originalColor
            quoteTextView.data.textColorBase = originalColorBase
            quoteTextView.data.textAlpha = originalAlpha

            quoteTextView.invalidate()

            dismiss()
            val activity = getActivity() as DesignActivity
            activity.showToolbar()
        }

        view!!.findViewById<ImageButton>(R.id.ok_btn).setOnClickListener {
            dismiss()

            val activity = getActivity() as DesignActivity
            activity.showToolbar()

        }

    }


    private fun setupAlphaSeekBar(view: View) {
        alphaSizeSeekBar = view.findViewById(R.id.alpha_size_seek_bar)
        alphaSizeValueTxt = view.findViewById(R.id.alpha_size_value_text)

        // The range 0 to 255 matches the alpha channel. The bar starts at the saved alpha, and
        // this is set before any listener is attached.
        alphaSizeSeekBar.max = 255
        alphaSizeSeekBar.progress = originalAlpha
        alphaSizeValueTxt.text = originalAlpha.toString()

        alphaSizeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags write alpha here. The plus and minus buttons change the progress
                // in code, which reports fromUser as false, so the buttons write the alpha
                // themselves.
                if (fromUser) {
                    quoteTextView.data.textAlpha = progress
                    quoteTextView.invalidate()

                    alphaSizeValueTxt.text = "$progress"
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })

        view.findViewById<ImageButton>(R.id.alpha_minus_btn).onClick {
            // SeekBar keeps progress within 0 to max, and the alpha is read back from the bar, so
            // it never leaves that range. For example, at 5 the minus button asks for -5, the bar
            // holds 0, and the alpha becomes 0.
            alphaSizeSeekBar.progress = alphaSizeSeekBar.progress - 10
            quoteTextView.data.textAlpha = alphaSizeSeekBar.progress
            quoteTextView.invalidate()

            alphaSizeValueTxt.text = "${quoteTextView.data.textAlpha}"
        }

        view.findViewById<ImageButton>(R.id.alpha_plus_btn).onClick {
            // Likewise, at 250 the plus button asks for 260, the bar stops at 255, and the alpha
            // becomes 255.
            alphaSizeSeekBar.progress = alphaSizeSeekBar.progress + 10
            quoteTextView.data.textAlpha = alphaSizeSeekBar.progress
            quoteTextView.invalidate()

            alphaSizeValueTxt.text = "${quoteTextView.data.textAlpha}"
        }
    }

    companion object {
        val TAG = "TextColorDialogFragment"
    }
}
