/*
 * Lets the user design a quote image: the quote text arrives as an intent extra and is drawn by a
 * movable text view inside a frame layout. Two sub-toolbars, one for background and one for text,
 * are switched by their buttons, and their handlers open dialog fragments or start the camera or
 * gallery. Pictures from the camera or gallery come back through onActivityResult and go into a
 * crop dialog. Saving renders the frame into a bitmap on the main thread, writes it as a PNG in
 * the background, then opens a preview dialog. Purchases reported by the billing processor are
 * copied into flags in the default shared preferences.
 */
package com.dratebex.dailyPictureQuotes.design

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.Toast

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.android.gms.ads.AdView
import com.dratebex.dailyPictureQuotes.DailyImageApplication
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.design.fragments.BackgroundColorDialogFragment
import com.dratebex.dailyPictureQuotes.design.fragments.BackgroundImageDialogFragment
import com.dratebex.dailyPictureQuotes.design.fragments.CropDialogFragment
import com.dratebex.dailyPictureQuotes.design.fragments.PreviewDialogFragment
import com.dratebex.dailyPictureQuotes.design.fragments.TextColorDialogFragment
import com.dratebex.dailyPictureQuotes.design.fragments.TextFamilyDialogFragment
import com.dratebex.dailyPictureQuotes.design.fragments.TextPropertyDialogFragment
import com.dratebex.dailyPictureQuotes.design.fragments.TextShadowDialogFragment
import com.dratebex.dailyPictureQuotes.design.fragments.TextSizesDialogFragment
import com.dratebex.dailyPictureQuotes.design.fragments.TextStrokeDialogFragment
import com.dratebex.dailyPictureQuotes.extensions.mkdirWhenNotExist

import java.io.File
import java.util.concurrent.Future

import lib.monmonja.library.extensions.getBitmapAndScaleWithHeight
import lib.monmonja.library.extensions.setupAds
import lib.monmonja.library.extensions.getFirebaseAnalytics

import org.jetbrains.anko.async
import org.jetbrains.anko.ctx
import org.jetbrains.anko.defaultSharedPreferences
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

class DesignActivity : AppCompatActivity() {

    /**
     * Every view property is found lazily on first access, so none of them may be read before
     * setContentView runs in onCreate.
     */
    val quoteFrameLayout by lazy {
        find<QuoteFrameLayout>(R.id.quote_frame_layout)
    }

    val backgroundToolbarBtn by lazy {
        find<Button>(R.id.backgroundToolbarBtn)
    }

    val textToolbarBtn by lazy {
        find<Button>(R.id.textToolbarBtn)
    }

    val backgroundSubToolbar by lazy {
        find<HorizontalScrollView>(R.id.backgroundSubToolbar)
    }

    val textSubToolbar by lazy {
        find<HorizontalScrollView>(R.id.textSubToolbar)
    }

    val mToolbar by lazy {
        find<Toolbar>(R.id.toolbar)
    }

    /**
     * The two picture request codes tell onActivityResult which source returned.
     * REQUEST_CODE_MAIN_PERMISSIONS is matched in onRequestPermissionsResult, and
     * PREF_WRITE_PERMISSION is the preference key set there when a permission is granted.
     */
    companion object {
        val EXTRA_QUOTE: String = "EXTRA_QUOTE"
        val REQUEST_IMAGE_CAPTURE: Int = 1000
        val REQUEST_SELECT_PHOTO: Int = 1001

        val REQUEST_CODE_MAIN_PERMISSIONS: Int = 100

        val PREF_WRITE_PERMISSION: String = "pref_write_permission"
    }

    /**
     * This is lateinit and assigned only in initBilling, which onCreate calls right after
     * setContentView. restoreInApp throws if it runs before that.
     */
    lateinit var bp: BillingProcessor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_design)
        initBilling()

        val quoteTextView = quoteFrameLayout.findViewById<MovableTextView>(R.id.quote_text_view)
        // invalidate makes the text view redraw with the quote just stored in its data.
        quoteTextView.data.quote = intent.getStringExtra(EXTRA_QUOTE)
        quoteTextView.invalidate()

        val mAdView = find<AdView>(R.id.ad_view)
        setupAds(this, mAdView)
        setupToolbar()

        getFirebaseAnalytics().logEvent("design_activity", null)
        // The screen opens with the background sub-toolbar shown and the text one hidden. The view
        // argument is not read by the handler.
        backgroundToolbarClicked(find<View>(R.id.backgroundToolbarBtn))
    }

    fun setupToolbar() {
        setSupportActionBar(mToolbar)
        // supportActionBar is non-null only after setSupportActionBar above, so these !! calls
        // depend on that order.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        supportActionBar!!.setTitle("Design Your Quote")
        mToolbar.navigationIcon = ResourcesCompat.getDrawable(resources,
                R.drawable.ic_arrow_back_white_24dp, null)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_design, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item throws here instead of falling through to the base class.
        return when (item!!.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            // Saving only starts background work. The item is still passed to super, so this
            // branch returns the base class result rather than true.
            R.id.action_save -> {
                saveImage()
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returns the Future of the background write, which onOptionsItemSelected does not keep. The
     * PNG path reaches the preview dialog through its ARG_FILE_PATH argument.
     */
    fun saveImage(): Future<Unit> {
        // The views are drawn into the cache here, on the main thread; only the file is written in
        // the background.
        quoteFrameLayout.isDrawingCacheEnabled = true
        // The true flag asks for an autoscaled cache. The same flag must be passed to
        // getDrawingCache to get back that bitmap.
        quoteFrameLayout.buildDrawingCache(true)
        val cachedBitmap = quoteFrameLayout.getDrawingCache(true)
        return async {
            // Files go into an images folder under cacheDir, which is created if it is missing.
            // Each name is the current time in milliseconds plus .png, so two saves in the same
            // millisecond would use one path.
            val outputFolder = File(cacheDir, "images")
            outputFolder.mkdirWhenNotExist()
            val outputFile = File(outputFolder, "${System.currentTimeMillis()}.png")
            val stream = contentResolver.openOutputStream(Uri.fromFile(outputFile))

            // For PNG the quality argument is ignored, because the format is lossless.
            cachedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.close()

            uiThread {
                val previewDialogFragment = PreviewDialogFragment()
                val args = Bundle()
                args.putString(PreviewDialogFragment.ARG_FILE_PATH, outputFile.toString())
                previewDialogFragment.arguments = args
                previewDialogFragment.show(supportFragmentManager, PreviewDialogFragment.TAG)
                // The drawing cache is turned off only here, after the bitmap has been compressed.
                // Turning it off earlier would destroy the cached bitmap that the background work
                // is still reading.
                quoteFrameLayout.isDrawingCacheEnabled = false
            }
        }
    }

    /**
     * Creates the billing processor, whose handler callbacks write unlock flags into the default
     * shared preferences.
     */
    fun initBilling() {
        val licenseKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY"
        bp = BillingProcessor(this, licenseKey, object : BillingProcessor.IBillingHandler {
            override fun onBillingInitialized() {

            }

            override fun onProductPurchased(productId: String?, details: TransactionDetails?) {
                // Each product id sets its own flag. IN_APP_UNLOCKED_ALL sets the fonts,
                // background and all flags together in one edit.
                if (productId == DailyImageApplication.IN_APP_UNLOCKED_FONTS) {
                    defaultSharedPreferences.edit().putBoolean(DailyImageApplication.PREF_UNLOCKED_FONTS, true).apply()
                } else if (productId == DailyImageApplication.IN_APP_UNLOCKED_BACKGROUND) {
                    defaultSharedPreferences.edit().putBoolean(DailyImageApplication.PREF_UNLOCKED_BACKGROUND, true).apply()
                } else if (productId == DailyImageApplication.IN_APP_UNLOCKED_ALL) {
                    defaultSharedPreferences.edit().putBoolean(DailyImageApplication.PREF_UNLOCKED_FONTS, true)
                            .putBoolean(DailyImageApplication.PREF_UNLOCKED_BACKGROUND, true)
                            .putBoolean(DailyImageApplication.PREF_UNLOCKED_ALL, true)
                            .apply()
                }
            }

            override fun onPurchaseHistoryRestored() {
                // When the purchase history is restored, the flags are rebuilt through
                // restoreInApp with showToast left at false, so no toast appears.
                restoreInApp()
            }

            override fun onBillingError(errorCode: Int, error: Throwable?) {

            }
        })

    }

    /**
     * Checks bp.isPurchased for the known products and writes their flags. The toast is shown only
     * when the caller passes showToast = true and a branch matched.
     */
    fun restoreInApp(showToast: Boolean = false) {
        var mIsRestored = false
        when {
            bp.isPurchased(DailyImageApplication.IN_APP_UNLOCKED_FONTS) -> {
                mIsRestored = true
                defaultSharedPreferences.edit().putBoolean(DailyImageApplication.PREF_UNLOCKED_FONTS, true).apply()
            }
            bp.isPurchased(DailyImageApplication.IN_APP_UNLOCKED_BACKGROUND) -> {
                mIsRestored = true
                defaultSharedPreferences.edit().putBoolean(DailyImageApplication.PREF_UNLOCKED_BACKGROUND, true).apply()
            }
            bp.isPurchased(DailyImageApplication.IN_APP_UNLOCKED_ALL) -> {
                mIsRestored = true
                defaultSharedPreferences.edit().putBoolean(DailyImageApplication.PREF_UNLOCKED_FONTS, true)
                        .putBoolean(DailyImageApplication.PREF_UNLOCKED_BACKGROUND, true)
                        .putBoolean(DailyImageApplication.PREF_UNLOCKED_ALL, true)
                        .apply()
            }
        }

        if (showToast && mIsRestored)
            toast("Purchased items has been restored. Thank you")
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The loop runs over every grant result, and the request code is checked inside it, so
        // results for other codes do nothing. Each grant sets the same flag, while any single
        // denial finishes the activity.
        for (i in grantResults.indices) {
            val grant = grantResults[i]
            if (requestCode == REQUEST_CODE_MAIN_PERMISSIONS) {
                if (grant == PackageManager.PERMISSION_GRANTED) {
                    defaultSharedPreferences.edit().putBoolean(PREF_WRITE_PERMISSION, true).apply()
                } else {
                    finish()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
            // Without an output URI, the capture intent returns only a small thumbnail Bitmap
            // under the "data" extra, and that thumbnail is what gets cropped.
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                val extras = data!!.extras
                val imageBitmap = extras.get("data") as Bitmap
                val cropDialogFragment = CropDialogFragment()
                cropDialogFragment.imageBitmap = imageBitmap
                cropDialogFragment.show(supportFragmentManager, CropDialogFragment.TAG)
            } else if (requestCode == REQUEST_SELECT_PHOTO) {
                val cropDialogFragment = CropDialogFragment()
                // The picked image is scaled to a height of 300 dp converted to pixels. For
                // example, at a density of 2.0 that height is 600 px.
                cropDialogFragment.imageBitmap = ctx.getBitmapAndScaleWithHeight(data!!.data, dip(300))
                cropDialogFragment.show(supportFragmentManager, CropDialogFragment.TAG)
            }
        }
    }

    /**
     * This handler and textToolbarClicked mirror each other: exactly one button is selected and
     * one sub-toolbar is visible. GONE also removes the hidden toolbar from layout.
     */
    fun backgroundToolbarClicked(view: View) {
        backgroundToolbarBtn.isSelected = true
        textToolbarBtn.isSelected = false

        backgroundSubToolbar.visibility = View.VISIBLE
        textSubToolbar.visibility = View.GONE
    }

    fun textToolbarClicked(view: View) {
        backgroundToolbarBtn.isSelected = false
        textToolbarBtn.isSelected = true

        backgroundSubToolbar.visibility = View.GONE
        textSubToolbar.visibility = View.VISIBLE
    }

    fun browseBackgroundClicked(view: View) {
        toast("Test")
    }

    fun selectPhotoClicked(view: View) {
        val photoPickerIntent = Intent(Intent.ACTION_GET_CONTENT)
        photoPickerIntent.type = "image/*"
        startActivityForResult(photoPickerIntent, REQUEST_SELECT_PHOTO)
    }

    fun solidColorsClicked(view: View) {
        val backgroundColor = BackgroundColorDialogFragment()
        backgroundColor.show(supportFragmentManager, BackgroundColorDialogFragment.TAG)
    }

    fun takePhotoClicked(view: View) {
        // Make sure that the device has a camera
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Toast.makeText(this, "This device does not have a camera.", Toast.LENGTH_SHORT).show()
        } else {
            // Start the intent to capture an image
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // resolveActivity is null when no app can take the picture. In that case nothing
            // happens and no message is shown.
            if (takePictureIntent.resolveActivity(packageManager) != null) {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        }
    }

    /**
     * Each text and background handler creates a new dialog fragment and shows it under that
     * fragment's TAG.
     */
    fun textSizeClicked(view: View) {
        val textSizeDialog = TextSizesDialogFragment()
        textSizeDialog.show(supportFragmentManager, TextSizesDialogFragment.TAG)
    }

    fun selectBackgroundClicked(view: View) {
        val backgroundImage = BackgroundImageDialogFragment()
        backgroundImage.show(supportFragmentManager, BackgroundImageDialogFragment.TAG)
    }

    fun textColorClicked(view: View) {
        val textColor = TextColorDialogFragment()
        textColor.show(supportFragmentManager, TextColorDialogFragment.TAG)
    }

    fun textStrokeClicked(view: View) {
        val textStroke = TextStrokeDialogFragment()
        textStroke.show(supportFragmentManager, TextStrokeDialogFragment.TAG)
    }

    fun textFamilyClicked(view: View) {
        val textFamily = TextFamilyDialogFragment()
        textFamily.show(supportFragmentManager, TextFamilyDialogFragment.TAG)
    }

    fun textShadowClicked(view: View) {
        val textShadow = TextShadowDialogFragment()
        textShadow.show(supportFragmentManager, TextShadowDialogFragment.TAG)
    }

    fun textPropertyClicked(view: View) {
        val textProperty = TextPropertyDialogFragment()
        textProperty.show(supportFragmentManager, TextPropertyDialogFragment.TAG)
    }

    /**
     * Makes the toolbar visible again. Nothing in this class hides it.
     */
    fun showToolbar() {
        mToolbar.visibility = View.VISIBLE
    }
}
