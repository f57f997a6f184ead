/*
 * Holds one topic row's text view, showing the topic's name and storing the Topic itself as the
 * view's tag.
 */
package com.dratebex.dailyPictureQuotes.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.dratebex.dailyPictureQuotes.R

class TopicViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var textView : TextView = view.findViewById(R.id.text_view) as TextView

    fun bindData(topic : Topic) {
        textView.text = topic.name
        textView.tag = topic
    }
}
