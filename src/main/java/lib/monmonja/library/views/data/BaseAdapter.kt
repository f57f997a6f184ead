package lib.monmonja.library.views.data

import android.support.v7.widget.RecyclerView

/**
 * A RecyclerView adapter over the list [mData]. Adding or clearing items does not notify the
 * RecyclerView; callers do that themselves.
 */
abstract class BaseAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    val mData: MutableList<T> = mutableListOf()

    fun addItems(items: Collection<T>) {
        mData.addAll(items)
    }

    fun addItems(items: Array<out T>) {
        mData.addAll(items)
    }

    fun resetItems() {
        mData.clear()
    }

    override fun getItemCount(): Int = mData.size
}
