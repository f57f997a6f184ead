/*
 * A dialog that lets the user pick a background color and shows it live on the design screen's
 * background image. Each pick replaces that image with a solid-color bitmap. When the dialog
 * opens, the image shown at that moment is copied. Cancel restores that copy, or clears the image
 * if there was none. OK only dismisses, so the last preview stays.
 */
package com.dratebex.dailyPictureQuotes.design.fragments

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.design.ColorSelectorView
import com.dratebex.dailyPictureQuotes.design.DesignActivity
import com.dratebex.dailyPictureQuotes.design.QuoteFrameLayout
import lib.monmonja.library.extensions.trackScreen

class BackgroundColorDialogFragment : CommonDialogFragment() {
    companion object {
        val TAG = "BackgroundColorDialogFragment"
    }

    lateinit var mColorSelectorView: ColorSelectorView
    private var originalBitmap: Bitmap? = null
    override var layoutResId = R.layout.dialog_fragment_background_color

    /**
     * Looked up through the host activity on first access, so it must not be read before the
     * fragment is attached. Later reads reuse the same view.
     */
    val backgroundImageView: ImageView by lazy {
        val quoteFrameLayout = activity.findViewById<QuoteFrameLayout>(R.id.quote_frame_layout)
        return@lazy quoteFrameLayout.findViewById<ImageView>(R.id.backgroundImageView)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view!!.findViewById<TextView>(R.id.top_label).text = "Background Color"
        (activity as DesignActivity).run {
            firebaseAnalytics.trackScreen(TAG)
        }
        mColorSelectorView = view.findViewById<ColorSelectorView>(R.id.color_selector_view)
        mColorSelectorView.setListener(object : ColorSelectorView.Listener {
            override fun colorSelected(color: Int, baseColor: Int) {
                // Preview the chosen color as a solid-filled bitmap
                val srcBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
                // Fills every pixel with the picked color, so the image shows one flat color.
                srcBitmap.eraseColor(color)
                backgroundImageView.setImageBitmap(srcBitmap)
                backgroundImageView.invalidate()
            }
        })
        mColorSelectorView.setSelectedBaseColor(Color.BLACK)
        // Keep a copy of the current background so cancel can restore it
        if (backgroundImageView.drawable != null) {
            // Assumes the drawable is a BitmapDrawable; any other drawable type makes this cast
            // throw ClassCastException.
            val bitmap = (backgroundImageView.drawable as BitmapDrawable).bitmap
            if (bitmap != null) {
                // Runs before the user can pick a color, so it captures the image as it was when
                // the dialog opened.
                originalBitmap = Bitmap.createBitmap(bitmap)
            }
        }
        view.findViewById<ImageButton>(R.id.cancel_btn).run {
            setOnClickListener {
                if (originalBitmap != null) {
                    backgroundImageView.setImageBitmap(originalBitmap)
                } else {
                    // With no copy saved, cancel leaves the background empty instead of keeping
                    // the last preview.
                    backgroundImageView.setImageBitmap(null)
                }
                backgroundImageView.invalidate()
                dismiss()
            }
        }

        view.findViewById<ImageButton>(R.id.ok_btn).run {
            setOnClickListener {
                // Keeps whatever preview bitmap was set last as the background.
                dismiss()
            }
        }
    }

}
