/*
 * Two RecyclerView decorations sized in pixels. One pads every side of each item by a fixed space.
 * The other reserves a one-pixel gap after each item and paints a grey bar into it. Each one makes
 * room in getItemOffsets, and the divider then fills that room in onDraw, which runs before the
 * items are drawn.
 */
package lib.monmonja.library.views.recycler

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

/** Puts a few dp of space around every item. */
class SpacesItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * The space is converted from dp once, at construction: at a density of 2.0 the 4 dp become 8
     * px on every side, so two neighbouring items end up 16 px apart.
     */
    private val space = Math.round(SPACE_DP * context.resources.displayMetrics.density)

    override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
        outRect?.set(space, space, space, space)
    }

    private companion object {
        const val SPACE_DP = 4f
    }
}

/**
 * Draws a 1px grey line between items: below each item for a vertical list
 * (LinearLayoutManager.VERTICAL), right of each item for a horizontal one.
 */
class DividerItemDecoration(@Suppress("UNUSED_PARAMETER") context: Context, orientation: Int) : RecyclerView.ItemDecoration() {
    /**
     * Any orientation value other than LinearLayoutManager.VERTICAL is treated as horizontal.
     */
    private val vertical = orientation == LinearLayoutManager.VERTICAL
    private val size = 1
    private val paint = Paint().apply {
        color = Color.LTGRAY
        style = Paint.Style.FILL
    }

    override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
        if (vertical) outRect?.set(0, 0, 0, size) else outRect?.set(0, 0, size, 0)
    }

    override fun onDraw(c: Canvas?, parent: RecyclerView?, state: RecyclerView.State?) {
        if (c == null || parent == null) return
        // No line after the last item.
        for (i in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as? RecyclerView.LayoutParams ?: continue
            if (vertical) {
                // The child's translation is added so the line follows an item while it animates.
                // The bar spans the parent's width inside its padding, and with five children
                // lines are drawn after children 0 to 3.
                val top = child.bottom + params.bottomMargin + Math.round(child.translationY)
                c.drawRect(parent.paddingLeft.toFloat(), top.toFloat(),
                    (parent.width - parent.paddingRight).toFloat(), (top + size).toFloat(), paint)
            } else {
                val left = child.right + params.rightMargin + Math.round(child.translationX)
                c.drawRect(left.toFloat(), parent.paddingTop.toFloat(),
                    (left + size).toFloat(), (parent.height - parent.paddingBottom).toFloat(), paint)
            }
        }
    }
}
