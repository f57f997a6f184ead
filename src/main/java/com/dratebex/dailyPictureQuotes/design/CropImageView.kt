package com.dratebex.dailyPictureQuotes.design

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Shows a bitmap, fitted and centred, under a square crop frame the user drags around.
 * [cropBitmap] is the part of the bitmap inside the frame.
 */
class CropImageView : View {
    private var bitmap: Bitmap? = null
    /** The crop frame, in bitmap pixels: the largest centred square by default. */
    private val frame = RectF()
    /** Where the bitmap is drawn, in view pixels. */
    private val imageRect = RectF()
    private val viewFrame = RectF()
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val shadePaint = Paint().apply { color = Color.argb(140, 0, 0, 0) }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * resources.displayMetrics.density
    }
    private var lastX = 0f
    private var lastY = 0f

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setImageBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        val side = Math.min(bitmap.width, bitmap.height).toFloat()
        val left = (bitmap.width - side) / 2
        val top = (bitmap.height - side) / 2
        frame.set(left, top, left + side, top + side)
        requestLayout()
        invalidate()
    }

    /** The bitmap inside the crop frame; the whole bitmap's centred square until the frame is moved. */
    val cropBitmap: Bitmap
        get() {
            val source = bitmap ?: throw IllegalStateException("No image set")
            val x = Math.round(frame.left).coerceIn(0, source.width - 1)
            val y = Math.round(frame.top).coerceIn(0, source.height - 1)
            val w = Math.round(frame.width()).coerceIn(1, source.width - x)
            val h = Math.round(frame.height()).coerceIn(1, source.height - y)
            return Bitmap.createBitmap(source, x, y, w, h)
        }

    /** Scale from bitmap to view pixels, after updating [imageRect]; 0 before layout. */
    private fun updateImageRect(source: Bitmap): Float {
        if (width == 0 || height == 0) return 0f
        val scale = Math.min(width.toFloat() / source.width, height.toFloat() / source.height)
        val w = source.width * scale
        val h = source.height * scale
        imageRect.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
        return scale
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val source = bitmap ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var w = resolveSize(source.width, widthMeasureSpec)
        var h = resolveSize(source.height, heightMeasureSpec)
        // Shrinks the side that is not fixed so the view keeps the image's aspect ratio.
        val scale = Math.min(w.toFloat() / source.width, h.toFloat() / source.height)
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) w = Math.round(source.width * scale)
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) h = Math.round(source.height * scale)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val source = bitmap ?: return
        val scale = updateImageRect(source)
        if (scale == 0f) return
        canvas.drawBitmap(source, null, imageRect, bitmapPaint)
        viewFrame.set(imageRect.left + frame.left * scale, imageRect.top + frame.top * scale,
                imageRect.left + frame.right * scale, imageRect.top + frame.bottom * scale)
        // Darken what falls outside the frame, then outline the frame.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, viewFrame.top, shadePaint)
        canvas.drawRect(imageRect.left, viewFrame.bottom, imageRect.right, imageRect.bottom, shadePaint)
        canvas.drawRect(imageRect.left, viewFrame.top, viewFrame.left, viewFrame.bottom, shadePaint)
        canvas.drawRect(viewFrame.right, viewFrame.top, imageRect.right, viewFrame.bottom, shadePaint)
        canvas.drawRect(viewFrame, framePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val source = bitmap ?: return false
        val scale = updateImageRect(source)
        if (scale == 0f) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves the frame by the finger's travel, in bitmap pixels, kept inside the image.
                val dx = clamp((event.x - lastX) / scale, -frame.left, source.width - frame.right)
                val dy = clamp((event.y - lastY) / scale, -frame.top, source.height - frame.bottom)
                frame.offset(dx, dy)
                invalidate()
            }
        }
        lastX = event.x
        lastY = event.y
        return true
    }

    private fun clamp(value: Float, min: Float, max: Float): Float = Math.max(min, Math.min(max, value))
}
