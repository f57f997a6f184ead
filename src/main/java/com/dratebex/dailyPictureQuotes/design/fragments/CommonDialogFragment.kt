/*
 * Serves as the base for layout-based dialogs on the design screen. Subclasses supply a layout
 * resource and get a transparent dialog with no title. The host activity's toolbar is hidden when
 * the view is created and shown again on dismiss. The Back key routes through the overridden
 * dismiss, so it restores the toolbar too. The host must be DesignActivity, or the casts throw.
 */
package com.dratebex.dailyPictureQuotes.design.fragments

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.design.DesignActivity

abstract class CommonDialogFragment: DialogFragment() {
    val firebaseAnalytics : FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(activity)
    }

    abstract var layoutResId: Int

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(activity, R.style.TransparentDialog).apply {
            window!!.requestFeature(Window.FEATURE_NO_TITLE)
            window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates layoutResId only when the superclass returns no view.
        return super.onCreateView(inflater, container, savedInstanceState) ?: inflater!!.inflate(layoutResId, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as DesignActivity).mToolbar.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Set in onResume, once the dialog exists. Returning true consumes Back, and every other
        // key passes through.
        dialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss()
                true
            } else {
                false
            }
        }
    }

    /**
     * Each dismissal through this method shows the toolbar again.
     */
    override fun dismiss() {
        super.dismiss()
        (activity as DesignActivity).showToolbar()
    }
}
