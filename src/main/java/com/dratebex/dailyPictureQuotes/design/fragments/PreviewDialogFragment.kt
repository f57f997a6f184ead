/*
 * Shows a saved image in a full-width dialog with no title, an ad banner, and buttons to close the
 * dialog or share the image. The caller puts the image's path in the arguments under
 * ARG_FILE_PATH. onViewCreated reads that path, loads the image by file URI, and logs both a
 * screen view and a "design_preview" event. The hosting activity must be a DesignActivity, because
 * onViewCreated casts to it.
 */
package com.dratebex.dailyPictureQuotes.design.fragments

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.ads.AdView
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.design.DesignActivity
import com.dratebex.dailyPictureQuotes.design.PreviewImageView
import com.dratebex.dailyPictureQuotes.design.shareImage

import java.io.File

import lib.monmonja.library.extensions.firebaseAnalytics
import lib.monmonja.library.extensions.setupAds
import lib.monmonja.library.extensions.trackScreen

import org.jetbrains.anko.support.v4.ctx

class PreviewDialogFragment : DialogFragment() {

    lateinit var mImageView: ImageView

    public override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Removing the title and keeping the soft keyboard hidden gives the whole window to the
        // preview layout.
        val dialog = Dialog(activity)
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        return dialog
    }

    override fun onStart() {
        super.onStart()
        //Change Size of dialog here.
        val dialog = getDialog()
        if (dialog != null) {
            // The size is set in onStart because the dialog window is ready by then. MATCH_PARENT
            // fills the screen width, and WRAP_CONTENT makes the height follow the content.
            dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var contentView : View? = super.onCreateView(inflater, container, savedInstanceState)
        // Inflates the preview layout when the base DialogFragment supplies no view of its own.
        if (contentView == null) {
            contentView = inflater!!.inflate(R.layout.dialog_fragment_preview, container, false)
        }

        return contentView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view!!.findViewById<TextView>(R.id.top_label).text = "Preview"

        // The path must be present in the arguments, because the File is built straight from it.
        val savedFile = File(arguments.getString(ARG_FILE_PATH))

        val activity = getActivity() as DesignActivity

        activity.firebaseAnalytics.trackScreen(TAG)

        mImageView = view.findViewById<PreviewImageView>(R.id.preview_image_view)
        mImageView.setImageURI(Uri.fromFile(savedFile))
        val context = getContext()
        val mAdView = view!!.findViewById<AdView>(R.id.ad_view)
        setupAds(context, mAdView)
        ctx.firebaseAnalytics.logEvent("design_preview", null)
        view!!.findViewById<ImageButton>(R.id.cancel_btn).setOnClickListener {
            dismiss()
        }

        view!!.findViewById<ImageButton>(R.id.share_btn).setOnClickListener {
            // Builds the File from the arguments again at click time, so the shared file is the
            // same path that was previewed.
            shareImage(getContext(), File(arguments.getString(ARG_FILE_PATH)))
        }
    }

    companion object {
        /**
         * TAG is also sent to analytics as the screen name.
         */
        val TAG = "PreviewDialogFragment"
        val ARG_FILE_PATH = "ARG_FILE_PATH"
    }
}
