/*
 * A dialog lets the user edit the line spacing, bold, italic and alignment of the quote text view
 * in the design activity, and every change is written straight to quoteTextView.data and redrawn
 * with invalidate. onViewCreated first records the current values in the original fields, then
 * sets up the buttons and the seek bar from them. Cancel writes those recorded values back before
 * closing, while OK closes and keeps the live edits. In both cases the activity's toolbar is shown
 * again. Line spacing moves through the seek bar as an integer count of tenths.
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
import org.jetbrains.anko.find
import org.jetbrains.anko.onClick

class TextPropertyDialogFragment : CommonDialogFragment() {

    lateinit var lineSpacingSizeSeekBar: SeekBar
    lateinit var lineSpacingSizeValueTxt: TextView
    override var layoutResId: Int = R.layout.dialog_fragment_text_property
    /**
     * Found through the hosting activity's frame layout on first access, which happens in
     * onViewCreated, so the fragment must already be attached; the result is then cached.
     */
    val quoteTextView: MovableTextView by lazy {
        activity.find<QuoteFrameLayout>(R.id.quote_frame_layout).find<MovableTextView>(R.id.quote_text_view)
    }

    /**
     * The default values here are overwritten in onViewCreated before they are read, and the
     * cancel handler uses them to undo the edits.
     */
    var originalLineSpacing: Float = 0f
    var originalBold: Boolean = true
    var originalItalic: Boolean = true
    var originalAlignment: Int = 0

    companion object {
        var TAG: String = "TextPropertyDialogFragment"
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view!!.find<TextView>(R.id.top_label).text = "Property"
        (activity as DesignActivity).firebaseAnalytics.trackScreen(TAG)

        // The values must be captured before setupLineSpacing runs, because it reads
        // originalLineSpacing for the starting seek bar position.
        originalLineSpacing = quoteTextView.data.lineSpacing
        originalBold = quoteTextView.data.isBold
        originalItalic = quoteTextView.data.isItalic
        originalAlignment = quoteTextView.data.alignment

        setupLineSpacing(view)
        val bold = view.find<ImageButton>(R.id.format_bold_button)
        bold.isSelected = originalBold
        // Each click flips the model flag and mirrors the new state in the button's selected
        // state.
        bold.setOnClickListener {
            quoteTextView.data.isBold = !quoteTextView.data.isBold
            it.isSelected = quoteTextView.data.isBold
            quoteTextView.invalidate()
        }

        val italics = view.find<ImageButton>(R.id.format_italic_button)
        italics.isSelected = originalItalic
        italics.setOnClickListener {
            quoteTextView.data.isItalic = !quoteTextView.data.isItalic
            it.isSelected = quoteTextView.data.isItalic
            quoteTextView.invalidate()
        }

        val leftAlignButton = view.find<ImageButton>(R.id.format_align_left_button)
        val rightAlignButton = view.find<ImageButton>(R.id.format_align_right_button)
        val centerAlignButton = view.find<ImageButton>(R.id.format_align_center_button)
        // At most one button starts selected, and an alignment value outside 0 to 2 leaves all
        // three unselected.
        centerAlignButton.isSelected = originalAlignment == 0
        leftAlignButton.isSelected = originalAlignment == 1
        rightAlignButton.isSelected = originalAlignment == 2

        // alignment codes: 0 = center, 1 = left, 2 = right
        leftAlignButton.setOnClickListener {
            quoteTextView.data.alignment = 1
            quoteTextView.invalidate()
            it.isSelected = true
            centerAlignButton.isSelected = false
            rightAlignButton.isSelected = false
        }
        centerAlignButton.setOnClickListener {
            quoteTextView.data.alignment = 0
            quoteTextView.invalidate()
            it.isSelected = true
            leftAlignButton.isSelected = false
            rightAlignButton.isSelected = false
        }

        rightAlignButton.setOnClickListener {
            quoteTextView.data.alignment = 2
            quoteTextView.invalidate()
            it.isSelected = true
            centerAlignButton.isSelected = false
            leftAlignButton.isSelected = false
        }

        // Line spacing goes through setLineSpacingFromProgress so the value label is restored
        // along with the model.
        view.find<ImageButton>(R.id.cancel_btn).setOnClickListener {
            quoteTextView.data.isBold = originalBold
            quoteTextView.data.isItalic = originalItalic
            quoteTextView.data.alignment = originalAlignment

            // Progress is in tenths, so the saved spacing is scaled up here and divided back in
            // setLineSpacingFromProgress, for example 1.5 to 15 to 1.5.
            setLineSpacingFromProgress(originalLineSpacing * 10)
            quoteTextView.invalidate()
            dismiss()
            (activity as DesignActivity).showToolbar()
        }

        // Nothing needs saving here, because the edits were already applied as they were made.
        view.find<ImageButton>(R.id.ok_btn).setOnClickListener {
            dismiss()
            (activity as DesignActivity).showToolbar()
        }
    }

    fun setupLineSpacing(view: View) {
        lineSpacingSizeSeekBar = view.find(R.id.line_spacing_size_seek_bar)
        lineSpacingSizeValueTxt = view.find(R.id.line_spacing_size_value_text)
        // A range of 0 to 30 tenths allows spacing from 0.0 to 3.0.
        lineSpacingSizeSeekBar.max = 30
        // toInt truncates, so a spacing of 1.25 starts the bar at 12.
        lineSpacingSizeSeekBar.progress = (originalLineSpacing * 10).toInt()
        lineSpacingSizeValueTxt.text = "${originalLineSpacing}"

        lineSpacingSizeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress set from code reports fromUser as false, so the plus and minus buttons
                // do not apply the change twice through this path.
                if (fromUser) {
                    setLineSpacingFromProgress(progress.toFloat())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })

        view.find<ImageButton>(R.id.line_spacing_minus_btn).onClick {
            // Each step is 2 tenths, or 0.2. SeekBar clamps the progress to 0..max, and the value
            // is read back after setting it, so from 1 this yields 0 rather than -1.
            lineSpacingSizeSeekBar.progress = lineSpacingSizeSeekBar.progress - 2
            setLineSpacingFromProgress(lineSpacingSizeSeekBar.progress.toFloat())
        }

        view.find<ImageButton>(R.id.line_spacing_plus_btn).onClick {
            lineSpacingSizeSeekBar.progress = lineSpacingSizeSeekBar.progress + 2
            setLineSpacingFromProgress(lineSpacingSizeSeekBar.progress.toFloat())
        }
    }

    /**
     * The value is in tenths, so 15 becomes a spacing of 1.5. The label shows the stored float.
     */
    private fun setLineSpacingFromProgress(value: Float) {
        quoteTextView.data.lineSpacing = (value / 10f)
        quoteTextView.invalidate()
        lineSpacingSizeValueTxt.text = quoteTextView.data.lineSpacing.toString()
    }
}
