/*
 * Robolectric tests of DesignActivity, the screen that lays a quote over a background. They cover
 * opening it from DetailActivity, choosing a background from a colour, a gallery or camera photo
 * or a server picture, the text dialogs, free fonts, failed loads, dragging and saving. Dialogs
 * are DialogFragments found by tag after the main looper is idled. Most text dialogs are checked
 * with one shared pattern: OK keeps a change and Cancel puts back what the dialog opened with.
 * Background photos pass through a crop dialog whose OK writes a .crop file to the cache.
 */
package com.dratebex.dailyPictureQuotes

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.support.v4.app.DialogFragment
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.dratebex.dailyPictureQuotes.adapter.QuoteImage
import com.dratebex.dailyPictureQuotes.database.FontTable
import com.dratebex.dailyPictureQuotes.database.getDailyQuoteDatabase
import com.dratebex.dailyPictureQuotes.design.ColorSelectorView
import com.dratebex.dailyPictureQuotes.design.DesignActivity
import com.dratebex.dailyPictureQuotes.design.MovableTextView
import com.dratebex.dailyPictureQuotes.design.adapter.BackgroundImageAdapter
import com.dratebex.dailyPictureQuotes.design.adapter.FontItemAdapter
import com.dratebex.dailyPictureQuotes.design.fragments.*
import com.dratebex.dailyPictureQuotes.ui.DetailActivity
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session
import lib.monmonja.library.extensions.NETWORK_ERROR_MESSAGE
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DesignActivityTest {
    lateinit var app: DailyImageApplication
    /**
     * The quote passed through EXTRA_QUOTE to every DesignActivity that these tests build.
     */
    val quote = "Small steps still move you forward."

    @Before
    fun setUp() {
        app = useQuoteServer()
    }

    /**
     * setup brings the activity up to resumed and visible, with the quote as its only extra.
     */
    private fun design(): DesignActivity = Robolectric.buildActivity(DesignActivity::class.java,
            Intent(app, DesignActivity::class.java).putExtra(DesignActivity.EXTRA_QUOTE, quote)).setup().get()

    private fun DesignActivity.quoteView() = findViewById(R.id.quote_text_view) as MovableTextView
    private fun DesignActivity.background() = findViewById(R.id.backgroundImageView) as ImageView
    /**
     * Calls waitUntil with a condition that is always true; as its label says, this lets queued
     * main-thread work run before any state is read.
     */
    private fun idle() = waitUntil("the main looper idle") { true }
    private fun DesignActivity.dialog(tag: String): DialogFragment? =
            idle().let { supportFragmentManager.findFragmentByTag(tag) as DialogFragment? }
    /**
     * Clicks a view inside the dialog and then idles, so the click's effects have landed.
     */
    private fun DialogFragment.click(id: Int) = view!!.findViewById<View>(id).performClick().also { idle() }
    /**
     * Returns the centre pixel of the background bitmap, or null when the background holds no
     * BitmapDrawable, which is the case after Cancel has removed a preview.
     */
    private fun backgroundColor(a: DesignActivity) =
            (a.background().drawable as BitmapDrawable?)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }

    /** Picks the colour of the [base] swatch at its strongest shade. */
    private fun ColorSelectorView.pick(base: Int) {
        // Selecting a base swatch fills the shade table; the last cell of its last row is taken as
        // the strongest shade.
        mColorLinearLayout.getChildAt(base).performClick()
        val row = mTableLayout.getChildAt(mTableLayout.childCount - 1) as ViewGroup
        row.getChildAt(row.childCount - 1).performClick()
    }

    @Test
    fun generateOpensTheDesignScreenWithTheQuote() {
        val image = QuoteImage(id = "q01", text_quote = quote, url = TestQuoteServer.server.baseUrl + "files/images/quote-0.png")
        val detail = Robolectric.buildActivity(DetailActivity::class.java, Intent(app, DetailActivity::class.java)
                .putExtra(DetailActivity.EXTRA_IMAGE, image).putExtra(DetailActivity.EXTRA_LIST, arrayListOf(image))).setup().get()
        detail.findViewById(R.id.generate).performClick()
        val started = shadowOf(detail).nextStartedActivity
        assertEquals(DesignActivity::class.java.name, started.component!!.className)
        assertEquals(quote, started.getStringExtra(DesignActivity.EXTRA_QUOTE))

        // The intent that DetailActivity started is used as it is to build the design screen.
        val design = Robolectric.buildActivity(DesignActivity::class.java, started).setup().get()
        val view = design.quoteView()
        assertEquals(quote, view.data.quote)
        // Draws the quote view into its own bitmap. More than 50 pixels with alpha above 128 show
        // that the text was actually rendered, not only laid out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        assertTrue("the quote is drawn", pixels.count { Color.alpha(it) > 128 } > 50)
        val frame = design.quoteFrameLayout
        // The window y of the frame, the toolbar and the background tools button, each read
        // through getLocationInWindow.
        val (frameTop, toolbarTop, toolsTop) = listOf(frame, design.mToolbar, design.backgroundToolbarBtn)
                .map { IntArray(2).apply(it::getLocationInWindow)[1] }
        assertTrue("the whole frame below the toolbar",
                frameTop >= toolbarTop + design.mToolbar.height && frameTop + frame.height <= toolsTop)
        // A right edge within the frame's width means the text wrapped instead of running past the
        // frame.
        assertTrue("the quote wrapped inside the frame", view.right <= frame.width)
    }

    @Test
    fun solidColourPreviewsCancelRestoresOkKeeps() {
        val a = design()
        a.solidColorsClicked(View(a))
        var dialog = a.dialog(BackgroundColorDialogFragment.TAG) as BackgroundColorDialogFragment
        dialog.mColorSelectorView.pick(5) // red
        // OR-ing with 0xff000000 forces full alpha, so only the RGB of the previewed colour is
        // compared.
        assertEquals(Color.RED, backgroundColor(a)!! or 0xff000000.toInt())
        // Cancel removes the preview: the background holds no bitmap again and the dialog is gone.
        dialog.click(R.id.cancel_btn)
        assertNull(backgroundColor(a))
        assertNull(a.dialog(BackgroundColorDialogFragment.TAG))

        a.solidColorsClicked(View(a))
        dialog = a.dialog(BackgroundColorDialogFragment.TAG) as BackgroundColorDialogFragment
        dialog.mColorSelectorView.pick(13) // blue
        // OK keeps the blue, and the toolbar is visible again once the dialog closes.
        dialog.click(R.id.ok_btn)
        assertEquals(Color.BLUE, backgroundColor(a)!! or 0xff000000.toInt())
        assertEquals(View.VISIBLE, a.mToolbar.visibility)
    }

    /** OK of the crop dialog on screen: the crop becomes the background. */
    private fun cropOk(a: DesignActivity, colour: Int?) {
        val crop = a.dialog(CropDialogFragment.TAG) as CropDialogFragment
        crop.click(R.id.ok_btn)
        // Waits until the background holds a bitmap. A colour of null skips the pixel check; it is
        // used for the server picture, whose colour the test does not set.
        waitUntil("the crop as background") { backgroundColor(a) != null }
        if (colour != null) assertEquals(colour, backgroundColor(a))
        // The crop is also kept as a file ending in .crop under cacheDir/crop.
        assertTrue(File(a.cacheDir, "crop").listFiles()!!.any { it.name.endsWith(".crop") })
    }

    @Test
    fun galleryPhotoGoesThroughTheCropDialog() {
        val a = design()
        // A 40×20 solid green PNG in the cache is returned as the gallery result by its file URI,
        // so the cropped background must come out green.
        val png = File(a.cacheDir, "photo.png")
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
                .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        a.selectPhotoClicked(View(a))
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        cropOk(a, Color.GREEN)
    }

    @Test
    fun cameraPhotoGoesThroughTheCropDialog() {
        val a = design()
        val photo = Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.YELLOW) }
        // Declares a camera feature and an activity that resolves ACTION_IMAGE_CAPTURE, so
        // takePhotoClicked finds a camera to start.
        shadowOf(a.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Shoot" } })
        a.takePhotoClicked(View(a))
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(DesignActivity.REQUEST_IMAGE_CAPTURE, request.requestCode)
        // The result carries the photo as a bitmap in the "data" extra, and the crop must then be
        // yellow.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        cropOk(a, Color.YELLOW)
    }

    @Test
    fun serverBackgroundByCategoryIsDownloadedAndCropped() {
        val a = design()
        a.selectBackgroundClicked(View(a))
        val dialog = a.dialog(BackgroundImageDialogFragment.TAG) as BackgroundImageDialogFragment
        val categories = dialog.browseCategoryFragment.mRecyclerView
        waitUntil("categories from get_background_category") { categories.adapter.itemCount == 3 }
        // A page still on its way when the category changes would be added to the new list.
        waitUntil("every background first") { dialog.freeBackgroundFragment.mRecyclerView.adapter.itemCount == 8 }
        // The category button shows the category list. Row 1 is Pastel, which narrows the
        // backgrounds to three.
        dialog.click(R.id.category_selection_btn)
        waitUntil("category rows") { categories.findViewHolderForAdapterPosition(1) != null }
        categories.findViewHolderForAdapterPosition(1)!!.itemView.performClick() // Pastel
        val backgrounds = dialog.freeBackgroundFragment.mRecyclerView
        waitUntil("Pastel backgrounds from list_background") {
            backgrounds.adapter.itemCount == 3 && backgrounds.findViewHolderForAdapterPosition(0) != null
        }
        val tapped = backgrounds.findViewHolderForAdapterPosition(0)!!
        tapped.itemView.performClick()
        (backgrounds.adapter as BackgroundImageAdapter).bindViewHolder(tapped as BackgroundImageAdapter.ViewHolder, 1) // recycled
        assertTrue(tapped.itemView.isEnabled)
        assertEquals(View.GONE, tapped.itemView.findViewById<View>(R.id.progress_bar).visibility)
        waitUntil("the crop dialog") { a.dialog(CropDialogFragment.TAG) != null }
        // The tap downloads the picture into cacheDir/background-image as b4.jpeg, closes the
        // picker and opens the crop dialog.
        assertTrue(File(a.cacheDir, "background-image/b4.jpeg").length() > 0)
        assertNull(a.dialog(BackgroundImageDialogFragment.TAG))
        cropOk(a, null)
    }

    /** Opens a dialog twice, changing the quote by [change] (run 0, then 1): OK keeps, Cancel restores. */
    private fun okKeepsCancelRestores(a: DesignActivity, tag: String, open: (View) -> Unit,
                                      change: DialogFragment.(Int) -> Unit, state: () -> Any) {
        // State is compared with equals, so each test passes a list of the values it watches. The
        // state before opening, after run 0 and after run 1 must each differ, and after Cancel it
        // must equal the state after run 0.
        val before = state()
        open(View(a))
        a.dialog(tag)!!.change(0)
        val changed = state()
        assertNotEquals(before, changed)
        a.dialog(tag)!!.click(R.id.ok_btn)
        assertNull(a.dialog(tag))
        assertEquals(changed, state())
        assertEquals(View.VISIBLE, a.mToolbar.visibility)
        open(View(a))
        a.dialog(tag)!!.change(1)
        assertNotEquals(changed, state())
        a.dialog(tag)!!.click(R.id.cancel_btn)
        assertEquals(changed, state())
    }

    @Test
    fun textSizeAndBoxWidth() {
        val a = design()
        val q = a.quoteView()
        val height = q.height
        okKeepsCancelRestores(a, TextSizesDialogFragment.TAG, a::textSizeClicked, {
            val dialog = this as TextSizesDialogFragment
            // The seek bar holds the box width less 300, and the label shows the width itself;
            // both must match the quote when the dialog opens.
            assertEquals("the box bar and its label open at the box", listOf(q.data.boxWidth, "${q.data.boxWidth}"),
                    listOf(300 + dialog.borderWidthSeekBar.progress, dialog.borderWidthValueTxt.text.toString()))
            click(R.id.font_plus_btn)
            click(R.id.border_plus_btn)
        }) { listOf(q.data.fontSize, q.data.boxWidth) }
        // Only run 0's single font plus and single border plus remain, because run 1 was
        // cancelled.
        assertEquals(listOf(58, 310), listOf(q.data.fontSize, q.data.boxWidth))
        // The larger text and the wider box make the quote taller while it still fits inside the
        // frame's width.
        waitUntil("the quote relaid out bigger") { q.height > height && q.width <= a.quoteFrameLayout.width }
    }

    @Test
    fun textColourAndAlpha() {
        val a = design()
        val d = a.quoteView().data
        // Run 0 picks swatch 5 (red) and run 1 picks swatch 6; each run also lowers the alpha by
        // one step.
        okKeepsCancelRestores(a, TextColorDialogFragment.TAG, a::textColorClicked, {
            (this as TextColorDialogFragment).mColorSelectorView.pick(5 + it)
            click(R.id.alpha_minus_btn)
        }) { listOf(d.textColor, d.textColorBase, d.textAlpha) }
        // The values left by run 0: red as the base colour and the alpha one step lower.
        assertEquals(listOf(Color.argb(250, 255, 0, 0), Color.RED, 245), listOf(d.textColor, d.textColorBase, d.textAlpha))
    }

    @Test
    fun textStroke() {
        val a = design()
        val d = a.quoteView().data
        okKeepsCancelRestores(a, TextStrokeDialogFragment.TAG, a::textStrokeClicked, {
            (this as TextStrokeDialogFragment).mColorSelectorView.pick(5 + it)
            // One stroke plus in run 0 leaves the stroke size at 1f.
            click(R.id.stroke_plus_btn)
        }) { listOf(d.strokeColor, d.strokeColorBase, d.strokeSize) }
        assertEquals(listOf(Color.argb(250, 255, 0, 0), Color.RED, 1f), listOf(d.strokeColor, d.strokeColorBase, d.strokeSize))
    }

    @Test
    fun textShadow() {
        val a = design()
        val d = a.quoteView().data
        okKeepsCancelRestores(a, TextShadowDialogFragment.TAG, a::textShadowClicked, {
            (this as TextShadowDialogFragment).mColorSelectorView.pick(5 + it)
            click(R.id.shadow_plus_btn)
            click(R.id.shadow_dx_plus_btn)
            click(R.id.shadow_dy_plus_btn)
        }) { listOf(d.shadowColor, d.shadowColorBase, d.shadowRadius, d.shadowDx, d.shadowDy) }
        assertEquals(listOf(Color.argb(250, 255, 0, 0), Color.RED, 2f, 2f, 2f),
                listOf(d.shadowColor, d.shadowColorBase, d.shadowRadius, d.shadowDx, d.shadowDy))
        // The dialog is reopened outside the shared helper. The last swatch picks no colour and
        // sets the shadow to transparent at once, before any OK.
        a.textShadowClicked(View(a))
        val swatches = (a.dialog(TextShadowDialogFragment.TAG) as TextShadowDialogFragment).mColorSelectorView.mColorLinearLayout
        swatches.getChildAt(swatches.childCount - 1).performClick() // the "no colour" swatch
        assertEquals(Color.TRANSPARENT, d.shadowColor)
    }

    @Test
    fun textProperties() {
        val a = design()
        val d = a.quoteView().data
        okKeepsCancelRestores(a, TextPropertyDialogFragment.TAG, a::textPropertyClicked, {
            click(R.id.line_spacing_plus_btn)
            click(R.id.format_bold_button)
            click(R.id.format_italic_button)
            click(if (it == 0) R.id.format_align_left_button else R.id.format_align_right_button)
        }) { listOf(d.lineSpacing, d.isBold, d.isItalic, d.alignment) }
        // After run 0: one line-spacing step, bold and italic on, and the left alignment read as
        // 1.
        assertEquals(listOf(1.2f, true, true, 1), listOf(d.lineSpacing, d.isBold, d.isItalic, d.alignment))
    }

    @Test
    fun freeFontIsDownloadedThenPickedFromDownloadedFonts() {
        val a = design()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        a.textFamilyClicked(View(a))
        val dialog = a.dialog(TextFamilyDialogFragment.TAG)!!
        // The screen y of the dialog's first child and of the quote. The panel must begin below
        // the quote's bottom, so the quote stays visible above it.
        val (panel, quote) = listOf((dialog.view as ViewGroup).getChildAt(0), a.quoteView()).map { IntArray(2).apply(it::getLocationOnScreen)[1] }
        assertTrue("the quote in view above the font panel", panel >= quote + a.quoteView().height)
        val free = dialog.childFragmentManager.fragments.filterIsInstance<FreeFontFragment>().single()
        waitUntil("fonts from free_fonts") {
            free.mRecyclerView.adapter.itemCount == 3 && free.mRecyclerView.findViewHolderForAdapterPosition(0) != null
        }
        val row = free.mRecyclerView.findViewHolderForAdapterPosition(0)!!
        row.itemView.findViewById<View>(R.id.download_btn).performClick()
        // As with the backgrounds, rebinding the row for a font that is not stored must reset its
        // download button and hide its progress bar.
        free.mFontAdapter.bindViewHolder(row as FontItemAdapter.ViewHolder, 1) // recycled for a font not stored
        assertTrue(row.itemView.findViewById<View>(R.id.download_btn).isEnabled)
        assertEquals(View.GONE, row.itemView.findViewById<View>(R.id.progress_bar).visibility)
        val font = File(DailyImageApplication.fontFolder, "Harbor/font.ttf")
        // The download counts as done once the Font table holds Harbor with the path of its file
        // under fontFolder.
        waitUntil("Harbor in the Font table") {
            app.getDailyQuoteDatabase().readableDatabase.rawQuery("select path from ${FontTable.NAME.rep} where font_name = 'Harbor'", null)
                    .use { it.moveToFirst() && it.getString(0) == font.toString() }
        }
        assertTrue(font.length() > 0)
        dialog.click(R.id.ok_btn)
        a.textFamilyClicked(View(a))
        val reopened = a.dialog(TextFamilyDialogFragment.TAG)!!
        val downloaded = reopened.childFragmentManager.fragments.filterIsInstance<DownloadedFontFragment>().single()
        waitUntil("Harbor in the downloaded fonts") {
            downloaded.mRecyclerView.adapter.itemCount > 0 && downloaded.mRecyclerView.findViewHolderForAdapterPosition(0) != null
        }
        // Picking the downloaded font sets fontPath at once, and Cancel then clears it back to
        // null.
        downloaded.mRecyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(font.toString(), a.quoteView().data.fontPath)
        reopened.click(R.id.cancel_btn)
        assertNull(a.quoteView().data.fontPath)
    }

    @Test
    fun listsThatFailToLoadStopTheirSpinnersAndSaySo() {
        val a = design()
        // Points the RPC session at a URL that gives no answers, so the background categories, the
        // backgrounds and the free fonts each fail to load.
        app.mJsonRPC2Session = JSONRPC2Session(URL(TestQuoteServer.server.baseUrl + "files/none")) // no answers
        a.selectBackgroundClicked(View(a))
        val backgrounds = a.dialog(BackgroundImageDialogFragment.TAG) as BackgroundImageDialogFragment
        a.textFamilyClicked(View(a))
        val fonts = a.dialog(TextFamilyDialogFragment.TAG)!!.childFragmentManager.fragments.filterIsInstance<FreeFontFragment>().single()
        // One toast per failed list: categories, backgrounds and free fonts make three.
        waitUntil("three failed lists") { ShadowToast.shownToastCount() == 3 }
        assertEquals(NETWORK_ERROR_MESSAGE, ShadowToast.getTextOfLatestToast())
        listOf(backgrounds.browseCategoryFragment.mSwipeRefreshLayout, backgrounds.freeBackgroundFragment.mSwipeRefreshLayout,
                fonts.mSwipeRefreshLayout).forEach { assertFalse(it.isRefreshing) }
    }

    @Test
    fun dragMovesTheQuote() {
        val a = design()
        val q = a.quoteView()
        val t = SystemClock.uptimeMillis()
        // Down at (100,100), then move and up at (160,160): a drag of 60 px on each axis.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 60f).forEach { (action, d) ->
            q.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f + d, 100f + d, 0))
        }
        // X is held at the frame's width less the quote's width, while Y, which has room left,
        // moves the full 60.
        assertEquals("stopped at the frame's right edge", (a.quoteFrameLayout.width - q.width).toFloat(), q.translationX)
        assertEquals(60f, q.translationY)
    }

    @Test
    fun saveRendersAPngPreviewsAndSharesIt() {
        val a = design()
        // Save writes a single PNG under cacheDir/images, as wide as the frame, and shows it in
        // the preview dialog.
        shadowOf(a).clickMenuItem(R.id.action_save)
        waitUntil("the preview") { a.dialog(PreviewDialogFragment.TAG)?.view != null }
        val png = File(a.cacheDir, "images").listFiles()!!.single { it.name.endsWith(".png") }
        assertEquals(a.quoteFrameLayout.width, BitmapFactory.decodeFile(png.path).width)
        val preview = a.dialog(PreviewDialogFragment.TAG) as PreviewDialogFragment
        assertNotNull(preview.mImageView.drawable)
        // Share from the preview starts a chooser whose stream is a content URI from the app's
        // file provider, not a file URI.
        preview.click(R.id.share_btn)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.dratebex.dailyPictureQuotes.fileprovider", uri.authority)
    }
}
