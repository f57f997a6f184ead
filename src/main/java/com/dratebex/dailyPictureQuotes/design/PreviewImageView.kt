package com.dratebex.dailyPictureQuotes.design

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * Shows the saved design in dialog_fragment_preview, keeping the image's aspect ratio.
 */
class PreviewImageView : ImageView {
    constructor(context: Context) : super(context) {
        adjustViewBounds = true
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        adjustViewBounds = true
    }
}
