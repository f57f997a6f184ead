/*
 * Shows a caller-supplied bitmap in a crop view inside a dialog and, on OK, saves the cropped
 * result and shows it as the activity's background. imageBitmap must be set before the view is
 * created, because onViewCreated dereferences it with !!. Saving runs on a background task, and
 * only the final view update and dismissal return to the UI thread.
 */
package com.dratebex.dailyPictureQuotes.design.fragments

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.design.CropImageView
import com.dratebex.dailyPictureQuotes.design.DesignActivity
import com.dratebex.dailyPictureQuotes.design.QuoteFrameLayout
import lib.monmonja.library.extensions.getFirebaseAnalytics
import lib.monmonja.library.extensions.trackScreen
import org.jetbrains.anko.async
import org.jetbrains.anko.uiThread
import java.io.File
import java.io.IOException
import java.util.concurrent.Future

class CropDialogFragment : CommonDialogFragment() {

    companion object {
        val TAG = "CropDialogFragment"
    }

    override var layoutResId = R.layout.dialog_fragment_crop

    var imageBitmap: Bitmap? = null
    lateinit var cropImageView: CropImageView

    /**
     * Worked example: a 2000x3000 crop exceeds this, so it is scaled to 725x1088, since integer
     * division gives 2000*1088/3000 = 725.
     */
    val ORIGINAL_MAX_DIMENSION = 1088

    /**
     * Lazy, so the lookup waits until first use, when the fragment is attached and the activity's
     * quote frame layout exists.
     */
    val backgroundImageView: ImageView by lazy {
        val quoteFrameLayout = activity.findViewById<QuoteFrameLayout>(R.id.quote_frame_layout)
        quoteFrameLayout.findViewById<ImageView>(R.id.backgroundImageView)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view!!.findViewById<TextView>(R.id.top_label).text = "Crop Image"
        (activity as DesignActivity).getFirebaseAnalytics().trackScreen(TAG)
        cropImageView = view.findViewById<CropImageView>(R.id.crop_image_view)
        cropImageView.setImageBitmap(imageBitmap!!)

        view.findViewById<ImageButton>(R.id.cancel_btn).setOnClickListener {
            dismiss()
        }

        view.findViewById<ImageButton>(R.id.ok_btn).setOnClickListener {
            getImageFromView()
        }
    }

    fun getImageFromView(): Future<Unit> {
        return async {
            val mBitmap = cropImageView.cropBitmap
            val outputStream = context!!.contentResolver.openOutputStream(Uri.fromFile(getSaveToFile()))
            // Oversized crops are scaled down and stored as WEBP
            if (mBitmap.height > ORIGINAL_MAX_DIMENSION) {
                // Only the height is tested; it becomes ORIGINAL_MAX_DIMENSION and the width keeps
                // the crop's shape.
                val scaleBitmap = Bitmap.createScaledBitmap(mBitmap, mBitmap.width * ORIGINAL_MAX_DIMENSION / mBitmap.height, ORIGINAL_MAX_DIMENSION, false)
                scaleBitmap.compress(Bitmap.CompressFormat.WEBP, 90, outputStream)
            } else {
                // PNG is lossless, so Android ignores the quality value of 90 here.
                mBitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream)
            }
            outputStream.close()
            // Views may only be touched on the main thread; the background view gets the unscaled
            // crop, not the file's contents.
            uiThread {
                backgroundImageView.setImageBitmap(mBitmap)
                backgroundImageView.invalidate()
                dismiss()
            }
        }
    }

    internal fun getSaveToFile(): File {
        val folder = File(context!!.cacheDir, "crop")
        // The .nomedia marker is only attempted when the folder is first created.
        if (!folder.exists()) {
            folder.mkdir()
            try {
                File(folder, ".nomedia").createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // The millisecond timestamp gives each save its own file name.
        return File(folder, "${System.currentTimeMillis()}.crop")
    }
}
