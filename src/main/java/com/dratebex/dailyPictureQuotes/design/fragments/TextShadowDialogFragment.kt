/*
 * Lets the user restyle the shadow of the quote text inside the hosting activity's frame layout
 * while watching it change live. onViewCreated first snapshots the current shadow color, base
 * color, radius and x/y offsets, then wires a color selector and three seek bars with step
 * buttons. Every control writes straight into quoteTextView.data and calls invalidate() to redraw.
 * Cancel writes the snapshot back before dismissing, while OK only dismisses, so the live edits
 * stay.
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

import org.jetbrains.anko.find
import org.jetbrains.anko.onClick

class TextShadowDialogFragment : CommonDialogFragment() {
    override var layoutResId: Int = R.layout.dialog_fragment_text_shadow
    companion object {
        val TAG = "TextShadowDialogFragment"
    }
    /**
     * Resolved on first use, which is inside onViewCreated, so the fragment must already be
     * attached to an activity or the !! throws.
     */
    val quoteTextView: MovableTextView by lazy {
        val quoteFrameLayout = activity!!.find<QuoteFrameLayout>(R.id.quote_frame_layout)
        quoteFrameLayout.find<MovableTextView>(R.id.quote_text_view)
    }
    /**
     * These defaults are always overwritten in onViewCreated and are only read again to seed the
     * controls and to restore state on cancel.
     */
    var originalColor = Color.BLACK

    var originalColorBase = Color.BLACK

    var originalShadowRadius = 0f

    var originalShadowDx = 0f

    var originalShadowDy = 0f

    /**
     * Assigned in onViewCreated and the setup helpers; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mColorSelectorView: ColorSelectorView

    lateinit var shadowSizeSeekBar: SeekBar

    lateinit var shadowDxSeekBar: SeekBar

    lateinit var shadowDySeekBar: SeekBar

    lateinit var shadowSizeValueTxt: TextView

    lateinit var shadowDyValueTxt: TextView

    lateinit var shadowDxValueTxt: TextView



    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view!!.find<TextView>(R.id.top_label).text = "Text Shadow"
        (activity as DesignActivity).let {
            it.firebaseAnalytics.trackScreen(TextShadowDialogFragment.TAG)
        }
        // The snapshot has to be taken before the setupShadow* calls, because they seed each seek
        // bar and label from these fields.
        originalColor = quoteTextView.data.shadowColor
        originalColorBase = quoteTextView.data.shadowColorBase
        originalShadowRadius = quoteTextView.data.shadowRadius
        originalShadowDx = quoteTextView.data.shadowDx
        originalShadowDy = quoteTextView.data.shadowDy
        mColorSelectorView = view.find(R.id.color_selector_view)
        mColorSelectorView.setListener(object  : ColorSelectorView.Listener {
            override fun colorSelected(color: Int, baseColor: Int) {
                quoteTextView.data.shadowColor = color
                quoteTextView.data.shadowColorBase = baseColor
                quoteTextView.invalidate()
            }
        })
        mColorSelectorView.setSelectedBaseColor(quoteTextView.data.shadowColorBase)

        setupShadowSize(view)
        setupShadowDx(view)
        setupShadowDy(view)

        // Restores all five values that the dialog can change, undoing slider, button and color
        // edits alike.
        view.find<ImageButton>(R.id.cancel_btn)
                .setOnClickListener {
                    quoteTextView.data.shadowRadius = originalShadowRadius
                    quoteTextView.data.shadowDx = originalShadowDx
                    quoteTextView.data.shadowDy = originalShadowDy
                    quoteTextView.data.shadowColor = originalColor
                    quoteTextView.data.shadowColorBase = originalColorBase
                    quoteTextView.invalidate()
                    dismiss()
                }
        // Keeps the changes, because every control has already written into the data.
        view.find<ImageButton>(R.id.ok_btn)
                .setOnClickListener {
                    dismiss()
                }
    }

    private fun setupShadowSize(view: View) {
        shadowSizeSeekBar = view.find(R.id.shadow_size_seek_bar)
        shadowSizeValueTxt = view.find(R.id.shadow_size_value_text)
        // The radius range is 0..20. A radius of 7.5 puts the bar at 7, because toInt truncates,
        // while the label still shows "7.5".
        shadowSizeSeekBar.max = 20
        shadowSizeSeekBar.progress = originalShadowRadius.toInt()
        shadowSizeValueTxt.text = originalShadowRadius.toString()
        shadowSizeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only real drags are handled here. The step buttons set progress from code, so
                // they do their own write, redraw and label update below.
                if (fromUser) {
                    quoteTextView.data.shadowRadius = progress.toFloat()
                    quoteTextView.invalidate()
                    shadowSizeValueTxt.text = progress.toString()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })


        view.find<ImageButton>(R.id.shadow_minus_btn).onClick {
            // SeekBar clamps progress to 0..max, so the radius is read back from the bar instead
            // of being computed. At 1, minus gives -1, which clamps to 0, and at 19, plus clamps
            // to 20. The label then shows the Float form, for example "20.0", whereas a drag shows
            // "20".
            shadowSizeSeekBar.progress = shadowSizeSeekBar.progress - 2
            quoteTextView.data.shadowRadius = shadowSizeSeekBar.progress.toFloat()
            quoteTextView.invalidate()
            shadowSizeValueTxt.text = quoteTextView.data.shadowRadius.toString()
        }

        view.find<ImageButton>(R.id.shadow_plus_btn).onClick {
            shadowSizeSeekBar.progress = shadowSizeSeekBar.progress + 2
            quoteTextView.data.shadowRadius = shadowSizeSeekBar.progress.toFloat()
            quoteTextView.invalidate()
            shadowSizeValueTxt.text = quoteTextView.data.shadowRadius.toString()
        }
    }

    /**
     * Mirrors setupShadowSize for the horizontal offset.
     */
    private fun setupShadowDx(view: View) {
        shadowDxSeekBar = view.find(R.id.shadow_dx_seek_bar)
        shadowDxValueTxt = view.find(R.id.shadow_dx_value_text)
        // Offsets run from 0 to 30, so this dialog can only set a non-negative dx. A negative
        // original shows the bar at 0 but stays in the data until the bar or a button changes it.
        shadowDxSeekBar.max = 30
        shadowDxSeekBar.progress = originalShadowDx.toInt()
        shadowDxValueTxt.text = originalShadowDx.toString()
        shadowDxSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Programmatic progress changes from the step buttons are skipped here, as in the
                // radius bar.
                if (fromUser) {
                    quoteTextView.data.shadowDx = progress.toFloat()
                    quoteTextView.invalidate()
                    shadowDxValueTxt.text = progress.toString()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })


        // Steps of 2, clamped by the bar. From 29, plus lands on 30, and the same value is written
        // to shadowDx.
        view.find<ImageButton>(R.id.shadow_dx_minus_btn).onClick {
            shadowDxSeekBar.progress = shadowDxSeekBar.progress - 2
            quoteTextView.data.shadowDx = shadowDxSeekBar.progress.toFloat()
            quoteTextView.invalidate()
            shadowDxValueTxt.text = quoteTextView.data.shadowDx.toString()
        }

        view.find<ImageButton>(R.id.shadow_dx_plus_btn).onClick {
            shadowDxSeekBar.progress = shadowDxSeekBar.progress + 2
            quoteTextView.data.shadowDx = shadowDxSeekBar.progress.toFloat()
            quoteTextView.invalidate()
            shadowDxValueTxt.text = quoteTextView.data.shadowDx.toString()
        }
    }

    /**
     * Same wiring as setupShadowDx, applied to the vertical offset and its own bar, label and
     * buttons.
     */
    private fun setupShadowDy(view: View) {
        shadowDySeekBar = view.find(R.id.shadow_dy_seek_bar)
        shadowDyValueTxt = view.find(R.id.shadow_dy_value_text)
        // Uses the same 0..30 range as dx, so negative original offsets behave the same way.
        shadowDySeekBar.max = 30
        shadowDySeekBar.progress = originalShadowDy.toInt()
        shadowDyValueTxt.text = originalShadowDy.toString()
        shadowDySeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // fromUser keeps the step buttons' programmatic progress changes from writing
                // twice.
                if (fromUser) {
                    quoteTextView.data.shadowDy = progress.toFloat()
                    quoteTextView.invalidate()
                    shadowDyValueTxt.text = progress.toString()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })


        // The bar clamps the value, so from 1, minus gives 0, and both the data and the label
        // follow the clamped progress.
        view.find<ImageButton>(R.id.shadow_dy_minus_btn).onClick {
            shadowDySeekBar.progress = shadowDySeekBar.progress - 2
            quoteTextView.data.shadowDy = shadowDySeekBar.progress.toFloat()
            quoteTextView.invalidate()
            shadowDyValueTxt.text = quoteTextView.data.shadowDy.toString()
        }

        view.find<ImageButton>(R.id.shadow_dy_plus_btn).onClick {
            shadowDySeekBar.progress = shadowDySeekBar.progress + 2
            quoteTextView.data.shadowDy = shadowDySeekBar.progress.toFloat()
            quoteTextView.invalidate()
            shadowDyValueTxt.text = quoteTextView.data.shadowDy.toString()
        }
    }
}
