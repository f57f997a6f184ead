package com.dratebex.dailyPictureQuotes.design

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The frame of activity_design that holds backgroundImageView and the quote's
 * [MovableTextView]. DesignActivity.saveImage renders it through its drawing cache, so what it
 * shows is what gets saved.
 */
class QuoteFrameLayout : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
