/*
 * Lets the user adjust the quote text's font size and box width from a dialog, while changes show
 * live on the design screen. Seek bars and plus/minus buttons both go through two setters that
 * write into the quote view's data, redraw it and update the value labels. When the view is built,
 * initValues records the starting values and sets up the bars. Cancel writes those recorded values
 * back, while OK keeps the edits; both then dismiss and show the activity's toolbar again.
 */
package com.dratebex.dailyPictureQuotes.design.fragments

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.design.DesignActivity
import com.dratebex.dailyPictureQuotes.design.MovableTextView
import com.dratebex.dailyPictureQuotes.design.QuoteFrameLayout

import lib.monmonja.library.extensions.firebaseAnalytics
import lib.monmonja.library.extensions.trackScreen

import org.jetbrains.anko.onClick

class TextSizesDialogFragment : CommonDialogFragment() {

    companion object {
        /**
         * Screen name passed to analytics when the dialog's view is created.
         */
        var TAG = "TextSizesDialogFragment"
    }

    override var layoutResId = R.layout.dialog_fragment_text_sizes
    lateinit var fontSizeSeekBar: SeekBar
    lateinit var fontSizeValueTxt: TextView
    lateinit var borderWidthSeekBar: SeekBar
    lateinit var borderWidthValueTxt: TextView

    /**
     * Font size when the dialog opened, written back by the cancel button.
     */
    var originalFontSize = 0
    /**
     * Looked up on first access through the hosting activity, so it can only be read once the
     * fragment is attached.
     */
    val quoteTextView: MovableTextView by lazy {
        activity.findViewById<QuoteFrameLayout>(R.id.quote_frame_layout).findViewById<MovableTextView>(R.id.quote_text_view)
    }
    /**
     * Holds the real box width, not the border seek bar's offset progress.
     */
    var originalBorderSize = 0


    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view!!.findViewById<TextView>(R.id.top_label).text = "Size"
        (activity as DesignActivity).firebaseAnalytics.trackScreen(TAG)
        fontSizeSeekBar = view.findViewById<SeekBar>(R.id.font_size_seek_bar)
        fontSizeValueTxt = view.findViewById<TextView>(R.id.font_size_value_text)

        borderWidthSeekBar = view.findViewById<SeekBar>(R.id.border_size_seek_bar)
        borderWidthValueTxt = view.findViewById<TextView>(R.id.border_size_value_text)
        fontSizeSeekBar.setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        // Progress set from code also reports here with fromUser false, so only
                        // drags are applied; the buttons call the setter themselves.
                        if (fromUser)
                            setFontFromProgress(progress)
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    }

                }

        )

        borderWidthSeekBar.setOnSeekBarChangeListener(

                object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        if (fromUser)
                            setBorderFromProgress(progress)
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                    }

                }

        )

        // Each button steps by 10, and the seek bar clamps progress to 0..max, so the clamped
        // value is read back before applying it, e.g. progress 5 minus 10 becomes 0.
        view.findViewById<ImageButton>(R.id.font_minus_btn)
                .onClick {
                    fontSizeSeekBar.progress = fontSizeSeekBar.progress - 10
                    setFontFromProgress(fontSizeSeekBar.progress)
                }

        view.findViewById<ImageButton>(R.id.font_plus_btn)
                .onClick {
                    fontSizeSeekBar.progress = fontSizeSeekBar.progress + 10
                    setFontFromProgress(fontSizeSeekBar.progress)
                }

        view.findViewById<ImageButton>(R.id.border_minus_btn)
                .onClick {
                    borderWidthSeekBar.progress = borderWidthSeekBar.progress - 10
                    setBorderFromProgress(borderWidthSeekBar.progress)
                }


        view.findViewById<ImageButton>(R.id.border_plus_btn)
                .onClick {

                    borderWidthSeekBar.progress = borderWidthSeekBar.progress + 10
                    setBorderFromProgress(borderWidthSeekBar.progress)

                }

        view.findViewById<ImageButton>(R.id.cancel_btn).setOnClickListener {
            setFontFromProgress(originalFontSize)
            // The border setter adds 300, so passing the width minus 300 restores the recorded
            // width exactly.
            setBorderFromProgress(originalBorderSize - 300)
            quoteTextView.invalidate()
            dismiss()
            (activity as DesignActivity).showToolbar()
        }

        view.findViewById<ImageButton>(R.id.ok_btn).setOnClickListener {
            dismiss()
            (activity as DesignActivity).showToolbar()
        }


        // Runs last because it uses the seek bars assigned above.
        initValues()
    }

    fun initValues() {
        originalFontSize = quoteTextView.data.fontSize
        // On a 1080-pixel-wide screen the font bar goes up to 1080, and the border bar up to 780,
        // which is a box width of 1080.
        fontSizeSeekBar.max = context.resources.displayMetrics.widthPixels
        fontSizeSeekBar.progress = originalFontSize
        fontSizeValueTxt.text = "$originalFontSize"

        originalBorderSize = quoteTextView.data.boxWidth

        // the border seek bar's progress is the box width minus 300
        borderWidthSeekBar.max = fontSizeSeekBar.max - 300
        borderWidthSeekBar.progress = originalBorderSize - 300
        borderWidthValueTxt.text = "$originalBorderSize"

    }

    private fun setFontFromProgress(progress: Int) {
        quoteTextView.data.fontSize = progress

        quoteTextView.invalidate()

        fontSizeValueTxt.text = "$progress"
    }

    /**
     * Turns border progress back into a box width, e.g. progress 200 gives width 500.
     */
    private fun setBorderFromProgress(progress: Int) {
        val value = 300 + progress
        quoteTextView.data.boxWidth = value

        quoteTextView.invalidate()

        borderWidthValueTxt.text = "$value"
    }
}
