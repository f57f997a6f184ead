package com.dratebex.dailyPictureQuotes.design

import android.graphics.Color

/**
 * A base colour of [ColorSelectorView]. [color] is the opaque colour, which is also the value
 * stored as a text's "base" colour; [getColor] gives the shade at the given alpha (0..255).
 */
open class RGBColor(val r: Int, val g: Int, val b: Int) {
    open val color: Int
        get() = Color.rgb(r, g, b)

    open fun getColor(alpha: Int): Int = Color.argb(alpha, r, g, b)
}

/**
 * The "no colour" swatch: fully transparent whatever the alpha.
 */
class TransparentRGBColor : RGBColor(255, 255, 255) {
    override val color: Int
        get() = Color.TRANSPARENT

    override fun getColor(alpha: Int): Int = Color.TRANSPARENT
}
