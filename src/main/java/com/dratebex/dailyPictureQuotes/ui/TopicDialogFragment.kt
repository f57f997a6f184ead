/*
 * Shows a full-width, titleless dialog listing topics in a RecyclerView whose rows can be
 * reordered by dragging up or down, with the order kept in TopicListAdapter. Save asks the adapter
 * to save, posts a ReplaceTabRefreshEvent on the app bus and closes the dialog, while Later
 * (unless hidden by ARG_HIDE_LATER) closes it without saving. The host must be MainActivity,
 * because the toolbar is hidden in onViewCreated and made visible again in onStart, which runs
 * afterwards.
 */
package com.dratebex.dailyPictureQuotes.ui

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button

import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.adapter.TopicListAdapter
import com.dratebex.dailyPictureQuotes.events.ReplaceTabRefreshEvent
import com.dratebex.dailyPictureQuotes.extensions.bus

import org.jetbrains.anko.find
import org.jetbrains.anko.onClick
import org.jetbrains.anko.support.v4.ctx

class TopicDialogFragment : DialogFragment() {
  override fun onStart() {
    super.onStart()
    val dialog = dialog
    if (dialog != null) {
      // super.onStart() shows the dialog, so the window is sized after it to span the screen width
      // while its height follows the content.
      dialog.window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      (activity as MainActivity).mToolbar.visibility = View.VISIBLE
    }

  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = Dialog(activity)
    // A window feature must be requested before any content is set on the window, so this is done
    // as soon as the dialog is built.
    dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
    dialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

    return dialog
  }

  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

    // The base Fragment returns null here, so the topic layout is inflated as the fallback.
    var contentView = super.onCreateView(inflater, container, savedInstanceState)
    if (contentView == null)
      contentView = inflater!!.inflate(R.layout.dialog_fragment_topic, container, false)

    return contentView
  }


  /**
   * Assigned in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
   */
  lateinit var recyclerView: RecyclerView

  override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)


    (activity as MainActivity).mToolbar.visibility = View.GONE

    recyclerView = view!!.findViewById(R.id.recycler_view) as RecyclerView

    // Only the presence of the key matters, not its value.
    if (arguments != null && arguments!!.containsKey(ARG_HIDE_LATER))
      view.find<Button>(R.id.laterBtn).visibility = View.GONE
    else view.find<Button>(R.id.laterBtn).onClick { dismiss() }

    // Saving comes before the event is posted, so listeners that refresh see the saved order.
    view.find<Button>(R.id.saveBtn).onClick {
      adapter.saveItem()
      ctx.bus.post(ReplaceTabRefreshEvent())
      dismiss()
    }

    setupRecyclerView()
  }

  /**
   * Set in setupRecyclerView, which runs after the Save handler is attached; the handler reads it
   * only when clicked.
   */
  lateinit var adapter: TopicListAdapter
  private fun setupRecyclerView() {
    adapter = TopicListAdapter(activity)
    recyclerView.setHasFixedSize(true)
    recyclerView.layoutManager = LinearLayoutManager(activity)
    recyclerView.adapter = adapter

    val callback = object : ItemTouchHelper.Callback() {
      override fun getMovementFlags(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?): Int {
        // Swipe flags are 0, so no swipe reaches the empty onSwiped.
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0);
      }

      override fun onMove(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?, target: RecyclerView.ViewHolder?): Boolean {
        // The adapter's answer tells ItemTouchHelper whether the move happened; dragging the row
        // at 3 over the row at 2 calls onItemMove(3, 2).
        return adapter.onItemMove(viewHolder!!.adapterPosition, target!!.adapterPosition)
      }

      override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int) {

      }
    }

    val itemTouchHelper = ItemTouchHelper(callback)
    itemTouchHelper.attachToRecyclerView(recyclerView)
  }

  companion object {
    var TAG = "TopicDialogFragment"
    var ARG_HIDE_LATER = "arg_hide_later"
  }

}
