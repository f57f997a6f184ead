package lib.monmonja.library.views.recycler

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import java.util.Collections

/**
 * Cursor paging for a RecyclerView. The caller keeps [mCursor] on the cursor of the next page
 * ("" when there is none), checks [cursorLoadedOrLoading] before loading a page and clears
 * [mIsLoading] when the page is in. Once the list is scrolled to within [visibleThreshold] items of
 * its end, [onLoadMore] is called with the next cursor, unless a page is loading or that cursor
 * was already asked for.
 */
abstract class CursorScrollListener(
    val onLoadMore: (String) -> Unit,
    private val visibleThreshold: Int = 5
) : RecyclerView.OnScrollListener() {
    @Volatile
    var mCursor: String = ""

    @Volatile
    var mIsLoading: Boolean = false

    private val requestedCursors: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    /**
     * True when [cursor] was already asked for; otherwise records it, marks a page as loading and
     * returns false.
     */
    fun cursorLoadedOrLoading(cursor: String): Boolean {
        if (!requestedCursors.add(cursor)) return true
        mIsLoading = true
        return false
    }

    /** Forgets every cursor asked for, so paging starts again from the first page. */
    fun reset() {
        requestedCursors.clear()
        mCursor = ""
        mIsLoading = false
    }

    /** The adapter position of the last visible item, or RecyclerView.NO_POSITION when there is none. */
    protected abstract fun lastVisibleItemPosition(layoutManager: RecyclerView.LayoutManager): Int

    override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val layoutManager = recyclerView?.layoutManager ?: return
        val cursor = mCursor
        if (mIsLoading || cursor.isEmpty() || requestedCursors.contains(cursor)) return

        val lastVisible = lastVisibleItemPosition(layoutManager)
        if (lastVisible >= 0 && lastVisible >= layoutManager.itemCount - visibleThreshold) {
            onLoadMore(cursor)
        }
    }
}

/** [CursorScrollListener] for a StaggeredGridLayoutManager. */
class StaggeredGridLayoutScrollListener(onLoadMore: (String) -> Unit) : CursorScrollListener(onLoadMore) {
    override fun lastVisibleItemPosition(layoutManager: RecyclerView.LayoutManager): Int =
        (layoutManager as? StaggeredGridLayoutManager)
            ?.findLastVisibleItemPositions(null)?.maxOrNull() ?: RecyclerView.NO_POSITION
}

/** [CursorScrollListener] for a LinearLayoutManager. */
class LinearLayoutScrollListener(onLoadMore: (String) -> Unit) : CursorScrollListener(onLoadMore) {
    override fun lastVisibleItemPosition(layoutManager: RecyclerView.LayoutManager): Int =
        (layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: RecyclerView.NO_POSITION
}
