package com.dratebex.dailyPictureQuotes.design

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import java.io.File

/**
 * What [MovableTextView] draws. The design dialogs change these fields and then call
 * invalidate() on the view. Sizes are in pixels; colours are ARGB ints, the "Base" ones being the
 * opaque swatch colour the colour selector shows as selected.
 */
class MovableTextData {
    var quote: String? = ""
    /** A font file on disk, or null for the default typeface. */
    var fontPath: String? = null
    var textColor: Int = Color.BLACK
    var textColorBase: Int = Color.BLACK
    /** Opacity of the whole text, 0..255, on top of the colours' own alpha. */
    var textAlpha: Int = 255
    var fontSize: Int = 48
    /** Width the quote is wrapped to; it starts at the Size dialog's narrowest box, which the
     *  screen-wide frame of activity_design holds at any density. */
    var boxWidth: Int = 300
    var strokeColor: Int = Color.BLACK
    var strokeColorBase: Int = Color.BLACK
    /** Outline width; 0 draws no outline. */
    var strokeSize: Float = 0f
    var shadowColor: Int = Color.BLACK
    var shadowColorBase: Int = Color.BLACK
    /** Shadow blur; 0 draws no shadow. */
    var shadowRadius: Float = 0f
    var shadowDx: Float = 0f
    var shadowDy: Float = 0f
    /** Line spacing multiplier. */
    var lineSpacing: Float = 1.0f
    var isBold: Boolean = false
    var isItalic: Boolean = false
    /** 0 centre, 1 left, 2 right. */
    var alignment: Int = 0
}

/**
 * The quote of the design screen: draws [data] wrapped to its box width, and is moved around its
 * parent by dragging. The view is the box plus room for the outline and the shadow.
 */
class MovableTextView : View {
    val data = MovableTextData()

    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var loadedFontPath: String? = null
    private var loadedTypeface: Typeface? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var lastRawX = 0f
    private var lastRawY = 0f
    private var dragged = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /** Room around the text so the outline and the shadow are not cut off. */
    private fun inset(): Int {
        var extra = data.strokeSize / 2
        if (data.shadowRadius > 0) extra += data.shadowRadius + Math.max(Math.abs(data.shadowDx), Math.abs(data.shadowDy))
        return Math.ceil(extra.toDouble()).toInt()
    }

    private fun baseTypeface(): Typeface {
        val path = data.fontPath
        if (path != loadedFontPath) {
            loadedFontPath = path
            loadedTypeface = try {
                if (path != null && File(path).isFile) Typeface.createFromFile(path) else null
            } catch (e: RuntimeException) {
                null
            }
        }
        return loadedTypeface ?: Typeface.DEFAULT
    }

    /** Sets the paint up from [data] and lays the quote out. */
    @Suppress("DEPRECATION")
    private fun buildLayout(): StaticLayout {
        val style = (if (data.isBold) Typeface.BOLD else 0) or (if (data.isItalic) Typeface.ITALIC else 0)
        val typeface = Typeface.create(baseTypeface(), style)
        // Like TextView: styles the font file lacks are faked.
        val missing = style and typeface.style.inv()
        paint.typeface = typeface
        paint.isFakeBoldText = missing and Typeface.BOLD != 0
        paint.textSkewX = if (missing and Typeface.ITALIC != 0) -0.25f else 0f
        paint.textSize = Math.max(data.fontSize, 0).toFloat()
        val alignment = when (data.alignment) {
            1 -> Layout.Alignment.ALIGN_NORMAL
            2 -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_CENTER
        }
        return StaticLayout(data.quote ?: "", paint, Math.max(data.boxWidth, 1), alignment,
                Math.max(data.lineSpacing, 0.1f), 0f, false)
    }

    /** The size [data] needs: the box and the text's height, with the inset on each side. */
    private fun wantedSize(): Pair<Int, Int> {
        val pad = inset()
        return Pair(Math.max(data.boxWidth, 1) + 2 * pad, buildLayout().height + 2 * pad)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val (width, height) = wantedSize()
        setMeasuredDimension(width, height)
    }

    /** Whether [data] now needs another size than the measured one. */
    private fun sizeChanged(): Boolean = wantedSize() != Pair(measuredWidth, measuredHeight)

    /** False while View's constructor runs, before this class's fields are set. */
    private var constructed = true

    /**
     * The dialogs change [data] and then only invalidate: a change of size is laid out here too,
     * so it does not wait for a draw (which a host without a screen never does).
     */
    override fun invalidate() {
        super.invalidate()
        if (constructed && !isLayoutRequested && sizeChanged()) requestLayout()
    }

    /** [color] with the text's overall opacity applied. */
    private fun withTextAlpha(color: Int): Int {
        val alpha = Color.alpha(color) * data.textAlpha.coerceIn(0, 255) / 255
        return (color and 0x00ffffff) or (alpha shl 24)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val layout = buildLayout()
        val pad = inset()
        canvas.save()
        canvas.translate(pad.toFloat(), pad.toFloat())
        val hasShadow = data.shadowRadius > 0
        if (data.strokeSize > 0) {
            // The outline goes under the fill, and carries the shadow so the fill stays clean.
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = data.strokeSize
            paint.strokeJoin = Paint.Join.ROUND
            paint.color = withTextAlpha(data.strokeColor)
            setShadow(hasShadow)
            layout.draw(canvas)
            setShadow(false)
        } else {
            setShadow(hasShadow)
        }
        paint.style = Paint.Style.FILL
        paint.color = withTextAlpha(data.textColor)
        layout.draw(canvas)
        setShadow(false)
        canvas.restore()
    }

    private fun setShadow(on: Boolean) {
        if (on) paint.setShadowLayer(data.shadowRadius, data.shadowDx, data.shadowDy, withTextAlpha(data.shadowColor))
        else paint.clearShadowLayer()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastRawX = event.rawX
                lastRawY = event.rawY
                dragged = false
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - lastRawX
                val dy = event.rawY - lastRawY
                if (dragged || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    dragged = true
                    moveBy(dx, dy)
                    lastRawX = event.rawX
                    lastRawY = event.rawY
                }
            }
            MotionEvent.ACTION_UP -> if (!dragged) performClick()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    /** Moves the view, keeping it inside its parent (or the parent inside it, when larger). */
    private fun moveBy(dx: Float, dy: Float) {
        val parentView = parent as? View
        translationX = clampTranslation(translationX + dx, left, width, parentView?.width)
        translationY = clampTranslation(translationY + dy, top, height, parentView?.height)
    }

    private fun clampTranslation(value: Float, start: Int, size: Int, parentSize: Int?): Float {
        if (parentSize == null || parentSize == 0) return value
        val a = -start.toFloat()
        val b = (parentSize - size - start).toFloat()
        return value.coerceIn(Math.min(a, b), Math.max(a, b))
    }
}
