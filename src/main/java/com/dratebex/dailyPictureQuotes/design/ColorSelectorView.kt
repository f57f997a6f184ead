/*
 * Shows a horizontally scrolling row of colour swatches and, under it, a three-by-three grid of
 * shades of whichever swatch was picked. Both constructors inflate the layout and build the swatch
 * buttons. Clicking a solid swatch marks it selected and rebuilds the grid from the nine alpha
 * steps. Clicking a grid cell or the transparent swatch reports a colour and its base colour to
 * the Listener, so setListener must be called first. Selection exists only as the swatch views'
 * isSelected flags and tags, so setSelectedBaseColor and selectFirstItem work by simulating
 * clicks.
 */
package com.dratebex.dailyPictureQuotes.design

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow

import com.dratebex.dailyPictureQuotes.R

import org.jetbrains.anko.dip

class ColorSelectorView : LinearLayout {

    /**
     * Nine alpha steps, one per grid cell (indices 0 to 8 in generateColors); swatches are drawn
     * with index 5, that is 185.
     */
    private val alpha = intArrayOf(40, 70, 100, 130, 160, 185, 210, 230, 250)

    lateinit var mColorLinearLayout: LinearLayout
    lateinit var mHorizontalScrollView: HorizontalScrollView
    lateinit var mTableLayout: TableLayout
    /**
     * Side length in pixels of swatches and grid cells, 32dp converted in init; at density 3 it is
     * 96.
     */
    private var mImageDimension: Int = 0
    private var mPaddingPx: Int = 0
    private var mListener: ColorSelectorView.Listener? = null

    /**
     * This order is the order of the swatch row; changes show only after initColors runs again.
     */
    var colorArray = arrayOf(
            RGBColor(0, 0, 0)
            , RGBColor(128, 128, 0)
            , RGBColor(153, 102, 51)
            , RGBColor(128, 64, 0)
            , RGBColor(128, 0, 0)

            , RGBColor(255, 0, 0)
            , RGBColor(204, 255, 102)
            , RGBColor(0, 255, 0)
            , RGBColor(0, 128, 0)
            , RGBColor(0, 128, 128)
            , RGBColor(51, 128, 153)
            , RGBColor(124, 233, 233)


            , RGBColor(0, 128, 255)
            , RGBColor(0, 0, 255)
            , RGBColor(0, 0, 128)
            , RGBColor(255, 255, 0)
            , RGBColor(255, 204, 102)
            , RGBColor(255, 128, 0)

            , RGBColor(255, 128, 255)
            , RGBColor(255, 128, 128)
            , RGBColor(255, 51, 128)
            , RGBColor(255, 0, 255)
            , RGBColor(204, 150, 255)

            , RGBColor(127, 51, 200)
            , RGBColor(127, 0, 128)

            , RGBColor(255, 255, 255)
    )


    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        // Inflating with this as root attaches the layout as children, so it must precede the
        // findViewById calls below.
        View.inflate(context, R.layout.view_color_selector, this)
        mTableLayout = findViewById(R.id.table_layout) as TableLayout
        mColorLinearLayout = findViewById(R.id.color_linear_layout) as LinearLayout
        mHorizontalScrollView = findViewById(R.id.horizontal_scroll_view) as HorizontalScrollView
        mImageDimension = context.dip(32)
        mPaddingPx = context.dip(3)

        initColors()
    }

    /**
     * Clears the swatch row first, so calling it again replaces the buttons instead of appending
     * to them; the shade grid is left untouched.
     */
    fun initColors(includeTransparent: Boolean = true) {
        mColorLinearLayout.removeAllViews()

        colorArray.forEach { createColorButtons(it) }
        // The "no colour" swatch goes last, so colorArray[0] stays the first.
        if (includeTransparent) createColorButtons(TransparentRGBColor())
    }

    /**
     * Finds the swatch whose tag colour equals the given int and clicks it, so selection and grid
     * rebuilding follow the same path as a tap; if nothing matches, nothing happens.
     */
    fun setSelectedBaseColor(selectedBaseColor: Int) {
        for (i in 0..mColorLinearLayout.childCount - 1) {
            val rgbColor = mColorLinearLayout.getChildAt(i).tag as RGBColor
            if (rgbColor.color == selectedBaseColor) {
                mColorLinearLayout.getChildAt(i).performClick()

                //scroll the horizontal scrollview
                val childLeftPx = mColorLinearLayout.getChildAt(i).left
                // Example: a swatch at left 400px in a 300px-wide scroller gives 400 - 150 = 250,
                // putting the swatch's left edge mid-view; max clamps early swatches to 0. Before
                // the first layout pass both values are 0.
                val scroll = Math.max(0, childLeftPx - mHorizontalScrollView.width / 2)
                mHorizontalScrollView.scrollTo(scroll, 0)
                break
            }
        }
    }

    fun selectFirstItem() {
        // Child 0 is the colorArray[0] swatch; initColors must have added at least one button.
        mColorLinearLayout.getChildAt(0).performClick()
    }

    interface Listener {
        fun colorSelected(color: Int, baseColor: Int)
    }

    fun setListener(listener: ColorSelectorView.Listener) {
        this.mListener = listener
    }

    private fun createColorButtons(color: RGBColor) {
        val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.rightMargin = mPaddingPx

        val imageButton = ImageButton(context)
        imageButton.layoutParams = layoutParams
        // Padding is in raw pixels, unlike the dp-based size and margin.
        imageButton.setPadding(5, 5, 5, 5)
        imageButton.setBackgroundResource(R.drawable.color_circle_bg)
        imageButton.minimumHeight = mImageDimension
        imageButton.minimumWidth = mImageDimension

        // A solid swatch only changes selection and rebuilds the grid; the listener hears about
        // that colour only once a grid cell is clicked.
        imageButton.setOnClickListener { view ->
            val rgbColor = view.tag as RGBColor
            if (rgbColor is TransparentRGBColor) {
                // Other swatches keep their selected state here, and the transparent swatch's own
                // color is reported as the base colour.
                view.isSelected = true
                mListener!!.colorSelected(Color.TRANSPARENT, color.color)
            } else {
                for (i in 0..mColorLinearLayout.childCount - 1) {
                    val child = mColorLinearLayout.getChildAt(i)
                    child.isSelected = false
                }
                view.isSelected = true

                generateColors(rgbColor)
            }
        }

        // The tag is what the click listener and setSelectedBaseColor read back.
        imageButton.tag = color
        // create bitmap
        val bitmap = Bitmap.createBitmap(mImageDimension, mImageDimension,
                Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val paint = Paint()
        paint.isAntiAlias = true
        if (color is TransparentRGBColor) {
            paint.color = Color.rgb(235, 235, 235)
            canvas.drawCircle((mImageDimension / 2).toFloat(), (mImageDimension / 2).toFloat(), (mImageDimension / 2).toFloat(), paint)

            val downlinePaint = Paint()
            downlinePaint.isAntiAlias = true
            downlinePaint.strokeWidth = 5f
            downlinePaint.color = Color.BLACK
            // The cross line is inset 16px from each edge: at 96px it runs from (80,16) to
            // (16,80).
            val padding = 2 * 8
            canvas.drawLine((mImageDimension - padding).toFloat(), padding.toFloat(), padding.toFloat(), (mImageDimension - padding).toFloat(), downlinePaint)
        } else {
            paint.color = color.getColor(alpha[5])
            canvas.drawCircle((mImageDimension / 2).toFloat(), (mImageDimension / 2).toFloat(), (mImageDimension / 2).toFloat(), paint)
        }
        imageButton.setImageBitmap(bitmap)

        mColorLinearLayout.addView(imageButton)
    }

    /**
     * Rebuilds the grid with one cell per alpha step; each cell's tag is its index, used to
     * recompute its colour on click.
     */
    fun generateColors(rgbColor: RGBColor) {
        mTableLayout.removeAllViews()

        var tableRow = TableRow(context)
        for (i in 0..8) {
            val layoutParams = TableRow.LayoutParams()
            layoutParams.rightMargin = mPaddingPx
            layoutParams.bottomMargin = mPaddingPx

            val selectedColor = rgbColor.getColor(alpha[i])

            val imageView = ImageView(context)
            imageView.minimumHeight = mImageDimension
            imageView.isClickable = true
            imageView.isFocusable = true
            imageView.setOnClickListener { v ->
                val index = v.tag as Int
                mListener!!.colorSelected(rgbColor.getColor(alpha[index]), rgbColor.color)
            }
            imageView.tag = i
            imageView.setBackgroundResource(R.drawable.color_item_bg)

            // create bitmap
            val bitmap = Bitmap.createBitmap(mImageDimension,
                    mImageDimension, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(selectedColor)

            imageView.setImageBitmap(bitmap)
            imageView.scaleType = ImageView.ScaleType.FIT_XY

            tableRow.addView(imageView)
            // Trace: the first row joins the table at i=0 and gets cells 0 to 2; at i=2 a new row
            // is made, which joins at i=3, and likewise at i=5 and i=6. The result is three rows
            // of three.
            if (i % 3 == 0) {
                mTableLayout.addView(tableRow)
            } else if (i % 3 == 2) {
                tableRow = TableRow(context)
                // no right margin on the last column
                layoutParams.rightMargin = 0
            }

            // The params are set after addView, so the right-margin change made above for the
            // third column still applies.
            imageView.layoutParams = layoutParams
        }
    }

}
