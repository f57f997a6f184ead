/*
 * Edits the stroke color and stroke size of the quote text on the design screen, writing each
 * change straight into the text view's data and redrawing it at once. On view creation it saves
 * the current stroke values, then connects a color selector, a seek bar and minus/plus buttons to
 * that same data. Cancel puts the saved values back; OK keeps the edits. Both then dismiss and
 * show the activity's toolbar again.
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
import lib.monmonja.library.extensions.getFirebaseAnalytics
import lib.monmonja.library.extensions.trackScreen
import org.jetbrains.anko.onClick

class TextStrokeDialogFragment : CommonDialogFragment() {

    companion object {
        val TAG = "TextStrokeDialogFragment"
    }

    override var layoutResId = R.layout.dialog_fragment_text_stroke

    /**
     * Looks up the text view inside the activity's frame layout on first use, which is in
     * onViewCreated, so the fragment must already be attached to an activity.
     */
    val quoteTextView: MovableTextView by lazy { (activity.findViewById(R.id.quote_frame_layout) as QuoteFrameLayout).findViewById(R.id.quote_text_view) as MovableTextView }

    /**
     * These defaults are replaced in onViewCreated; together the three values are the snapshot
     * that cancel restores.
     */
    var originalColor = Color.BLACK
    var originalColorBase = Color.BLACK
    var originalStrokeSize = 1f

    lateinit var mColorSelectorView: ColorSelectorView

    lateinit var strokeSizeSeekBar: SeekBar
    lateinit var strokeSizeValueTxt: TextView

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view!!.findViewById(R.id.top_label) as TextView).text = "Text Stroke"
        (activity as DesignActivity).getFirebaseAnalytics().trackScreen(TAG)
        // Saved before any listener is set, so the snapshot holds the values from before this
        // dialog changed anything.
        originalColor = quoteTextView.data.strokeColor
        originalColorBase = quoteTextView.data.strokeColorBase
        originalStrokeSize = quoteTextView.data.strokeSize
        mColorSelectorView = view.findViewById(R.id.color_selector_view) as ColorSelectorView
        mColorSelectorView.setListener(object: ColorSelectorView.Listener {
            override fun colorSelected(color: Int, baseColor: Int) {
                quoteTextView.data.strokeColor = color
                quoteTextView.data.strokeColorBase = baseColor
                quoteTextView.invalidate()
            }
        })
        mColorSelectorView.setSelectedBaseColor(quoteTextView.data.strokeColorBase)
        setupStrokeSeekBar(view)

        (view.findViewById(R.id.cancel_btn) as ImageButton).setOnClickListener {
            // All three values are restored, and then the view is redrawn once.
            quoteTextView.data.strokeColor = originalColor
            quoteTextView.data.strokeColorBase = originalColorBase
            quoteTextView.data.strokeSize = originalStrokeSize
            quoteTextView.invalidate()
            dismiss()
            (activity as DesignActivity).showToolbar()
        }

        (view.findViewById(R.id.ok_btn) as ImageButton).setOnClickListener{
            dismiss()
            (activity as DesignActivity).showToolbar()
        }
    }

    private fun setupStrokeSeekBar(view: View) {
        strokeSizeSeekBar = view.findViewById(R.id.stroke_size_seek_bar) as SeekBar
        strokeSizeValueTxt = view.findViewById(R.id.stroke_size_value_text) as TextView
        // Sizes run from 0 to 5 in whole steps. toInt truncates, so a size of 2.5 starts the bar
        // at 2 while the label shows "2.5".
        strokeSizeSeekBar.max = 5
        strokeSizeSeekBar.progress = originalStrokeSize.toInt()
        strokeSizeValueTxt.text = originalStrokeSize.toString()
        strokeSizeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress set in code, such as by the minus/plus buttons, is skipped here; those
                // buttons update the data and the label themselves.
                if (fromUser) {
                    quoteTextView.data.strokeSize = progress.toFloat()
                    quoteTextView.invalidate()
                    strokeSizeValueTxt.text = progress.toString()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })

        (view.findViewById(R.id.stroke_minus_btn) as ImageButton).onClick {
            // SeekBar clamps progress to 0..max, so the size is read back from the bar: minus at 0
            // stays 0. The label then shows the float form, such as "3.0".
            strokeSizeSeekBar.progress -= 1
            quoteTextView.data.strokeSize = strokeSizeSeekBar.progress.toFloat()
            quoteTextView.invalidate()
            strokeSizeValueTxt.text = quoteTextView.data.strokeSize.toString()
        }

        (view.findViewById(R.id.stroke_plus_btn) as ImageButton).onClick {
            // Plus at 5 stays 5 because of the same clamping.
            strokeSizeSeekBar.progress += 1
            quoteTextView.data.strokeSize = strokeSizeSeekBar.progress.toFloat()
            quoteTextView.invalidate()
            strokeSizeValueTxt.text = quoteTextView.data.strokeSize.toString()
        }
    }

}
