/*
 * Backs a RecyclerView of topics: the constructor loads every Topics row, sorted by tab_order,
 * into mItems, and drag callbacks reorder mItems in memory through onItemMove. saveItem writes the
 * current order back, so nothing reaches the database between loading and saveItem.
 */
package com.dratebex.dailyPictureQuotes.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.database.Topics
import com.dratebex.dailyPictureQuotes.database.getDailyQuoteDatabase
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import java.util.Collections

class TopicListAdapter(context: Context) : RecyclerView.Adapter<TopicViewHolder>() {

    val mItems = mutableListOf<Topic>()
    val ctx = context

    init {
        ctx.getDailyQuoteDatabase().use {
            select(
                Topics.NAME.rep, Topics.FIELD_ID.rep, Topics.LABEL.rep, Topics.VALUE.rep, Topics.CAN_DELETE.rep, Topics.ENABLE.rep
            ).orderBy(Topics.ORDER.rep, SqlOrderDirection.ASC)
                .exec {
                    // Columns arrive in select order: _id, label, value, can_delete, enable; the
                    // last two go through their string form, so a null there throws
                    // NumberFormatException.
                    val list = parseList(object : RowParser<Topic> {
                        override fun parseRow(columns: Array<Any?>): Topic {
                            return Topic(
                                columns[0].toString(),
                                columns[1].toString(),
                                columns[2].toString(),
                                columns[3].toString().toInt(),
                                columns[4].toString().toInt()
                            )
                        }
                    })
                    mItems.addAll(list)
                }
        }
    }

    override fun getItemCount(): Int = mItems.size

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): TopicViewHolder {
        // parent!! throws if null is passed; attachToRoot is false because RecyclerView attaches
        // the view itself.
        val view = LayoutInflater.from(parent!!.context).inflate(R.layout.adapter_topic, parent, false)
        return TopicViewHolder(view)
    }

    override fun onBindViewHolder(holder: TopicViewHolder?, position: Int) {
        holder!!.bindData(mItems[position])
    }

    fun saveItem() {
        ctx.getDailyQuoteDatabase().use {
            delete(Topics.NAME.rep, "", arrayOf())

            // Each item is reinserted with tab_order set to its list index, so the shown order
            // becomes the stored order; _id is not written, leaving SQLite to assign it.
            for (i in 0..mItems.size - 1) {
                insert(
                    Topics.NAME.rep,
                    Topics.LABEL.rep to mItems[i].name,
                    Topics.VALUE.rep to mItems[i].value,
                    Topics.CAN_DELETE.rep to mItems[i].canDelete,
                    Topics.ENABLE.rep to mItems[i].enable,
                    Topics.ORDER.rep to i
                )
            }
        }
    }

    /**
     * Shifts one item by swapping neighbours, so the items in between move one step; e.g.
     * [A,B,C,D] moving 1 to 3 becomes [A,C,B,D] then [A,C,D,B]. Only memory changes, and it always
     * returns true.
     */
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        if (fromPosition < toPosition) {
            for (i in fromPosition..toPosition - 1) {
                Collections.swap(mItems, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(mItems, i, i - 1)
            }
        }

        notifyItemMoved(fromPosition, toPosition)


        return true
    }
}
