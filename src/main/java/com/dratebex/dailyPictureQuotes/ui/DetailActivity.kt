/*
 * Shows one quote image full screen, entered either from a list thumbnail with a zoom-in animation
 * or from a deep link, and lets the user swipe through a list of quotes that is extended page by
 * page over JSON-RPC as the end nears. gotoDetailsActivity packs the thumbnail's screen bounds and
 * the list into the intent. onCreate reads them, and setupPreDrawLayout waits for the first
 * layout, places the image over the thumbnail, loads the bitmap and calls runEnterAnimation. A
 * back press may show an interstitial ad first; both that ad's close listener and the plain path
 * call runExitAnimation, which reverses the motion and then finishes. Menu actions write the
 * favorites table or post download and share events on the app bus.
 */
package com.dratebex.dailyPictureQuotes.ui

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crash.FirebaseCrash
import com.google.gson.Gson
import com.dratebex.dailyPictureQuotes.DailyImageApplication
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.adapter.QuoteImage
import com.dratebex.dailyPictureQuotes.adapter.QuoteImageJsonItemResult
import com.dratebex.dailyPictureQuotes.adapter.QuoteImageJsonResult
import com.dratebex.dailyPictureQuotes.database.FavoriteTable
import com.dratebex.dailyPictureQuotes.database.getDailyQuoteDatabase
import com.dratebex.dailyPictureQuotes.design.DesignActivity
import com.dratebex.dailyPictureQuotes.events.DownloadEvent
import com.dratebex.dailyPictureQuotes.events.FavoriteRefreshEvent
import com.dratebex.dailyPictureQuotes.events.ShareEvent
import com.dratebex.dailyPictureQuotes.extensions.bus
import com.dratebex.dailyPictureQuotes.utils.PreferenceUtils
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response

import kotlinx.android.synthetic.main.activity_image_view.*

import lib.monmonja.library.extensions.PREF_UNLOCKED_ALL
import lib.monmonja.library.extensions.askOnePermission
import lib.monmonja.library.extensions.firebaseAnalytics
import lib.monmonja.library.extensions.loadImage
import lib.monmonja.library.extensions.setupAds

import org.jetbrains.anko.act
import org.jetbrains.anko.async
import org.jetbrains.anko.ctx
import org.jetbrains.anko.defaultSharedPreferences
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.select
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

/**
 * Swipes, the options menu and back presses all act on quoteImage, the quote currently shown,
 * which must be assigned before track, loadImage or the menu run.
 */
class DetailActivity : AppCompatActivity() {

    companion object {
        val EXTRA_LIST = "extra_list"
        val EXTRA_IMAGE = "EXTRA_IMAGE"
        val EXTRA_LIST_INDEX = "extra_list_index"
        val EXTRA_SEARCH_QUERY = "extra_search_query"
        val EXTRA_TAG = "extra_tag"
        val PREF_ADS_COUNTER = "pref_ads_counter"

        /**
         * Opens the detail screen for the item at adapterPosition. It records the tapped view's
         * on-screen left and top and its measured size, which become the starting geometry of the
         * enter animation.
         */
        fun gotoDetailsActivity(activity:AppCompatActivity, quote: QuoteImage, adapterPosition: Int,
                                arrayList:List<QuoteImage>, view: View, searchQuery:String, tag:String) {
            val screenLocation = IntArray(2)
            view.getLocationOnScreen(screenLocation)

            try {
                val intent = Intent(view.context, DetailActivity::class.java)
                // NO_ANIMATION here, together with overridePendingTransition(0, 0) after the
                // start, keeps the system transition from playing, so only the custom enter
                // animation is seen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .putExtra("left", screenLocation[0])
                        .putExtra("top", screenLocation[1])
                        .putExtra("width", view.measuredWidth)
                        .putExtra("height", view.measuredHeight)
                        .putExtra(EXTRA_IMAGE, quote)
                        .putExtra(EXTRA_LIST, ArrayList(arrayList))
                        .putExtra(EXTRA_SEARCH_QUERY, searchQuery)
                        .putExtra(EXTRA_TAG, tag)
                        .putExtra(EXTRA_LIST_INDEX, adapterPosition)
                activity.startActivity(intent)
                activity.overridePendingTransition(0, 0)
            } catch (e: Exception) {
                // Any failure while building or starting the intent is reported to crash
                // reporting, and the tap then does nothing.
                FirebaseCrash.report(e)
            }
        }

        /**
         * These are shared by every instance; the enter animation decelerates and the exit
         * animation accelerates.
         */
        val sDecelerateInterpolator = DecelerateInterpolator()
        val sAccelerateInterpolator = AccelerateInterpolator()
    }

    lateinit var quoteImage:QuoteImage
    /**
     * Holds the quotes a swipe can reach. listQuotes and getImage append to it, always on the UI
     * thread, which is where the gesture handlers read it.
     */
    lateinit var mList:MutableList<QuoteImage>
    /**
     * This is the position of quoteImage in mList, kept inside 0..size-1 by the fling handler.
     */
    private var mListIndex = 0

    /**
     * This counts swipes during this visit only; at 10 or more, onBackPressed shows the
     * interstitial if it has loaded.
     */
    private var swipeCounter: Int = 0

    private var mSearchQuery: String = ""
    private var mTag: String = ""
    /**
     * Records every page cursor already requested, so each page is fetched at most once, even when
     * several flings near the end ask for it, and even when the request failed.
     */
    private val mLoadedCursor = ArrayList<String>()
    private val mToolbar: Toolbar by lazy {
        findViewById(R.id.toolbar) as Toolbar
    }

    /**
     * These hold the thumbnail's geometry: where the enter animation starts and where the exit
     * animation ends. On the deep-link path and on recreation they keep their zero defaults.
     */
    var maPassedTop: Float = 0f
    var maPassedLeft: Float = 0f
    var maPassedWidth: Int = 0
    var maPassedHeight: Int = 0
    var maHeightScale: Float = 0f
    var maWidthScale: Float = 0f

    /** Picasso keeps a Target only weakly; the enter animation's is held until the activity goes. */
    private var mEnterTarget: Target? = null

    /**
     * This is assigned only when PREF_UNLOCKED_ALL is absent; onBackPressed tests that preference
     * before it touches the ad.
     */
    lateinit var mInterstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_view)

        setupToolbar()

        val action = intent.action
        val data = intent.data
        //===handle deep links
        if (Intent.ACTION_VIEW == action && data != null) {
            container.setBackgroundColor(ContextCompat.getColor(ctx, R.color.window_background))
            mList = arrayListOf()
            quoteImage = QuoteImage(text_quote = "Loading...")
            quote_text.text = quoteImage.text_quote
            quote_text.alpha = 1f
            val id = data.lastPathSegment
            getImage(id)
            listQuotes("")
            track("view_item_view_deep_link")
        } else {
            quoteImage = intent.getParcelableExtra<QuoteImage>(EXTRA_IMAGE)
            mSearchQuery = intent.getStringExtra(EXTRA_SEARCH_QUERY) ?: ""
            mTag = intent.getStringExtra(EXTRA_TAG) ?: ""
            mList = intent.getParcelableArrayListExtra<QuoteImage>(EXTRA_LIST)
            mListIndex = intent.getIntExtra(EXTRA_LIST_INDEX, 0)
            // Only this path animates in from the thumbnail.
            setupPreDrawLayout(savedInstanceState)
        }
        // The deep-link path therefore logs two events, both tagged with the loading quote's id
        // and name.
        track("view_item")

        //===end == handle deep links
        setupGoogleAds()
        // This must run before any touch arrives, because onTouchEvent and the scroll view
        // listener both use mDetector.
        setupGestureDetector()

        // Touches consumed by the scroll view never reach onTouchEvent, so swipes over it are fed
        // to the detector here, behind the same empty-list guard.
        scroll_view.setOnTouchListener { _, event -> mList.size > 0 && mDetector.onTouchEvent(event) }
    }


    /**
     * The title is hidden and a white back arrow is shown. Presses on the home/up button reach
     * super.onOptionsItemSelected through the else branch.
     */
    fun setupToolbar() {
        setSupportActionBar(mToolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        mToolbar.navigationIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_back_white_24dp, null)
    }

    lateinit var mDetector: GestureDetector









    /**
     * Sends the current quote text to DesignActivity, so that screen starts from the quote being
     * viewed.
     */
    fun generateQuote(view: View) {
        quote_text.text = quoteImage.text_quote
        val intent = Intent(this, DesignActivity::class.java)
        intent.putExtra(DesignActivity.EXTRA_QUOTE, quoteImage.text_quote)
        ctx.startActivity(intent)
    }

    /**
     * Logs an analytics event tagged with the current quote's id and name, so the tags follow
     * whichever quote a swipe has made current.
     */
    fun track(event: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, quoteImage.id)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, quoteImage.name)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image")
        firebaseAnalytics.logEvent(event, bundle)
    }

    /**
     * The direction is chosen by the horizontal distance between the down event and the up event
     * of the fling; the velocity is ignored. For example, a fling from x=600 to x=300 covers 300
     * px, which is more than 250, so it counts as a left swipe and shows the next quote.
     */
    fun setupGestureDetector() {
        mDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {

                // swipe left shows the next quote and loads more near the end of the list
                if (e1.x - e2.x > 250) {
                    // This is clamped at the last index, so swiping past the end reloads the same
                    // quote.
                    mListIndex = Math.min(mListIndex + 1, mList.size - 1)
                    quoteImage = mList[mListIndex]
                    loadImage()
                    countSwipe()
                    // This prefetches near the end. With 20 items, index 17 onward (17 > 16)
                    // requests the page after the last item's cursor, and mLoadedCursor drops any
                    // repeat request.
                    if (mListIndex > mList.size - 4) {
                        listQuotes(mList[mList.size - 1].cursor)
                    }
                } else if (e2.x - e1.x > 250) {
                    // This is clamped at 0, so a right swipe on the first quote only reloads it.
                    mListIndex = Math.max(mListIndex - 1, 0)
                    quoteImage = mList[mListIndex]
                    loadImage()
                    countSwipe()
                }
                return super.onFling(e1, e2, velocityX, velocityY)
            }
        })
    }

    /**
     * Logs the swipe and bumps swipeCounter, which onBackPressed compares against 10 to force
     * an ad.
     */
    fun countSwipe() {
        track("swipe_on_detail")
        swipeCounter++
    }

    /**
     * Returns true when the stored counter is 9 modulo 10. The counter rises by one on each plain
     * back press and on each ad close, and is reset to 0 when an ad is shown. So after nine plain
     * backs the tenth back press asks for an ad.
     */
    fun showInterstitialAd():Boolean {
        val defaultPref = defaultSharedPreferences
        return defaultPref.getInt(PREF_ADS_COUNTER, 0) % 10 == 9
    }

    fun addInterstitialAdCounter() {
        val defaultPref = defaultSharedPreferences
        val editor = defaultPref.edit()
        // This is a read-modify-write on the preference, applied asynchronously.
        editor.putInt(PREF_ADS_COUNTER, defaultPref.getInt(PREF_ADS_COUNTER, 0) + 1)
        editor.apply()
    }

    /**
     * The interstitial is requested as soon as the screen opens, so it may have loaded by the time
     * back is pressed. When the ad closes, the counter is raised (to 1 after the reset in
     * onBackPressed) and the exit animation runs, so the screen closes after the ad. The banner is
     * set up alongside it; when everything is unlocked, the banner is hidden and no interstitial
     * exists.
     */
    fun setupGoogleAds() {
        val defaultPref = defaultSharedPreferences
        if (!defaultPref.contains(PREF_UNLOCKED_ALL)) {
            mInterstitialAd = InterstitialAd(this)
            mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            mInterstitialAd.adListener =  object : AdListener() {
                override fun onAdClosed() {
                    super.onAdClosed()
                    addInterstitialAdCounter()
                    runExitAnimation()
                }
            }
            val adRequest = AdRequest.Builder()

            mInterstitialAd.loadAd(adRequest.build())
            setupAds(this, ad_view)
        } else {
            ad_view.visibility = View.GONE
        }
    }

    /**
     * Shows quoteImage's text and image, then invalidates the options menu so that
     * onCreateOptionsMenu recomputes the favorite action for the new quote.
     */
    fun loadImage() {
        quote_text.text = quoteImage.text_quote
        image_view.loadImage(quoteImage.url)
        ActivityCompat.invalidateOptionsMenu(act)
    }

    /**
     * The favorite action is hidden when the current quote's id is already stored. The table is
     * re-read every time the menu is rebuilt, which loadImage and the favorite action trigger.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.image_view, menu)
        refreshFavoriteIds()
        if (favoriteIds.contains(quoteImage.id)) {
            menu!!.findItem(R.id.action_favorite).isVisible = false
        } else {
            menu!!.findItem(R.id.action_favorite).isVisible = true
        }
        return true
    }

    lateinit var favoriteIds:List<String>

    /**
     * Reads the quote-id column of every row in the favorites table into favoriteIds, which
     * onCreateOptionsMenu must fill before it checks the current id.
     */
    fun refreshFavoriteIds() {
        ctx.getDailyQuoteDatabase().use {
            favoriteIds = select(FavoriteTable.NAME.rep, FavoriteTable.QUOTE_ID.rep).parseList(object:RowParser<String> {
                override fun parseRow(columns: Array<Any?>): String {
                    return columns[0] as String
                }
            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item!!.itemId) {
            R.id.action_favorite -> {
                track("favorite_on_detail")
                // Inserts the current quote and posts FavoriteRefreshEvent so that listeners on
                // the bus can reload. Invalidating the menu then hides the favorite action,
                // because the id is now stored.
                ctx.getDailyQuoteDatabase().use {

                    val values = ContentValues()
                    values.put(FavoriteTable.QUOTE_ID.rep, quoteImage.id)
                    values.put(FavoriteTable.TEXT_QUOTE.rep, quoteImage.text_quote)
                    values.put(FavoriteTable.IMAGE_URL.rep, quoteImage.url)
                    insert(FavoriteTable.NAME.rep, null, values)
                    ctx.bus.post(FavoriteRefreshEvent())
                    toast("Favorite")
                    ActivityCompat.invalidateOptionsMenu(act)
                }
            }
            R.id.action_download -> {
                track("download_on_detail")
                // The download event is posted only from the permission callback, once storage
                // write permission is granted.
                askOnePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        DailyImageApplication.REQUEST_CODE_MAIN_PERMISSIONS) {
                    ctx.bus.post(DownloadEvent(quoteImage.id, quoteImage.url))
                }
            }
            R.id.action_share -> {
                track("share_on_detail")
                // Sharing needs no permission here; the bus listener receives the id and url.
                ctx.bus.post(ShareEvent(quoteImage.id, quoteImage.url))
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    /**
     * Makes one of three choices. If everything is unlocked, the screen exits at once. Otherwise,
     * if there were 10 or more swipes or the counter is due, and the ad has loaded, the counter is
     * reset to 0 and the ad is shown, and the exit waits for onAdClosed. Otherwise the counter is
     * raised and the screen exits. super is never called, so finish always comes from the end of
     * the exit animation.
     */
    override fun onBackPressed() {
        val defaultPref = defaultSharedPreferences
        if (defaultPref.contains(PREF_UNLOCKED_ALL)) {
            runExitAnimation()
        } else if ((swipeCounter >= 10 || showInterstitialAd()) && mInterstitialAd.isLoaded) {
            val editor = defaultPref.edit()
            editor.putInt(PREF_ADS_COUNTER, 0)
            editor.apply()
            mInterstitialAd.show()
        } else {
            addInterstitialAdCounter()
            runExitAnimation()
        }
    }

    /**
     * The default close transition is suppressed, since runExitAnimation has already animated the
     * image back.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Feeds flings made outside the scroll view to the detector. It is skipped while the list is
     * empty, as on a deep link before any data arrives, so onFling never indexes an empty list.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (mList.size > 0) {
            mDetector.onTouchEvent(event)
        }
        return super.onTouchEvent(event)
    }

    /**
     * Requests the page after cursor, using the list method, or the search method when a query is
     * set. Language and tag filters are added only when they are present. The cursor is recorded
     * before the request is sent, so a page whose request failed is not asked for again.
     */
    fun listQuotes(cursor: String) {
        if (!mLoadedCursor.contains(cursor)) {
            mLoadedCursor.add(cursor)
            var method = "list_daily_image_quote"

            var params: MutableMap<String, Any> = HashMap()
            params.put("cursor", cursor)
            if (mSearchQuery.isNotEmpty()) {
                method = "search_daily_image_quote"
                params.put("query", mSearchQuery)
            }

            val queryLanguage = PreferenceUtils.getInstance(this).getLanguageParam()

            if (queryLanguage.size > 0) {
                params.put("languages", queryLanguage)
            }

            if (mTag.isNotBlank()) {
                params.put("tags", mTag)
            }

            // The request runs off the main thread; the parsed page is appended to mList on the UI
            // thread, and any exception becomes a toast there.
            async {
                val request = JSONRPC2Request(method, params, "req-001")
                val session = (act.application as DailyImageApplication).mJsonRPC2Session
                try {
                    val response: JSONRPC2Response? = session.send(request)
                    if (response != null) {
                        val gson = Gson()
                        // The whole JSON-RPC response object is parsed, and its result list holds
                        // the page's quotes.
                        val quoteResult = gson.fromJson(
                                response.toJSONObject().toJSONString(), QuoteImageJsonResult::class.java)
                        uiThread {
                            mList.addAll(quoteResult.result)
                        }
                    }
                } catch (e: Exception) {
                    uiThread {
                        toast("Network error found, please try again later or check your internet")
                    }
                }
            }
        }
    }

    /**
     * Fetches a single quote by id for a deep link. On success it becomes the current quote, is
     * appended to mList (which lifts the empty-list guard on swipes), and is displayed.
     */
    fun getImage(imageId:String) {
        val method = "get_daily_image_quote"
        var params: MutableMap<String, Any> = HashMap()
        params.put("image_id", imageId)

        async {
            val request = JSONRPC2Request(method, params, "req-001")
            val session = (act.application as DailyImageApplication).mJsonRPC2Session
            try {
                val response: JSONRPC2Response? = session.send(request)
                if (response != null) {
                    val gson = Gson()
                    val itemResult =
                            gson.fromJson(
                                    response.toJSONObject().toJSONString(),
                                    QuoteImageJsonItemResult::class.java)
                    uiThread {
                        quoteImage = itemResult.result
                        mList.add(quoteImage)
                        loadImage()
                    }
                }
            } catch (e: Exception) {
                uiThread {
                    toast("Network error found, please try again later or check your internet")
                }
            }
        }
    }

    /**
     * Waits for the first pre-draw, so that the toolbar has been measured, before it positions the
     * image. The listener removes itself so that it runs once, and it returns true so that the
     * frame draws.
     */
    private fun setupPreDrawLayout(savedInstanceState: Bundle?) {
        // Only run the animation if we're coming from the parent activity, not if
        // we're recreated automatically by the window manager (e.g., device rotation)
        if (savedInstanceState == null) {
            val observer = image_view.viewTreeObserver
            observer.addOnPreDrawListener(
                    object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            image_view.viewTreeObserver.removeOnPreDrawListener(this)

                            // Figure out where the thumbnail and full size versions are, relative
                            // to the screen and each other
                            maPassedWidth = intent.getIntExtra("width", 0)
                            maPassedHeight = intent.getIntExtra("height", 0)
                            // The intent's top is a screen coordinate; subtracting the toolbar and
                            // status bar heights gives the starting translationY. For example, a
                            // top of 800 with a toolbar of 168 and a status bar of 72 gives 560.
                            maPassedTop = (intent.getIntExtra("top", 0) - mToolbar.measuredHeight - getStatusBarHeight()).toFloat()
                            maPassedLeft = intent.getIntExtra("left", 0).toFloat()

                            image_view.translationX = maPassedLeft
                            image_view.translationY = maPassedTop
                            // With the pivot at the top left, scaling keeps the image's corner on
                            // the thumbnail's corner while it grows.
                            image_view.pivotX = 0f
                            image_view.pivotY = 0f

                            // These stay invisible until runEnterAnimation fades them in.
                            mToolbar.alpha = 0f
                            generate.alpha = 0f

                            val display = windowManager.defaultDisplay
                            val size = Point()
                            display.getSize(size)
                            // This is the thumbnail width over the screen width; for example, 360
                            // / 1080 gives 0.333.
                            maWidthScale = maPassedWidth.toFloat() / size.x

                            // Holding the Target in mEnterTarget keeps this callback alive until
                            // the load completes.
                            Picasso.with(act)
                                    .load(quoteImage.url)
                                    .into(object : Target {
                                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                                        }

                                        // Without its picture the quote and controls still come in.
                                        override fun onBitmapFailed(errorDrawable: Drawable?) {
                                            quote_text.text = quoteImage.text_quote
                                            runEnterAnimation()
                                        }

                                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                                            // This is the bitmap's height when fitted to the
                                            // screen width. For example, an 800x600 bitmap on a
                                            // 1080-wide screen gives 810, and a 360-high thumbnail
                                            // then gives a height scale of about 0.444.
                                            val imgHeight = size.x.toFloat() * bitmap!!.height / bitmap.width

                                            maHeightScale = maPassedHeight / imgHeight
                                            image_view.setImageBitmap(bitmap)
                                            quote_text.text = quoteImage.text_quote
                                            runEnterAnimation()
                                        }
                                    }.also { mEnterTarget = it })
                            return true
                        }
                    })
        } else {
            // Recreated with no animation: the quote is shown at once, on the window background.
            container.setBackgroundColor(ContextCompat.getColor(ctx, R.color.window_background))
            loadImage()
        }
    }

    /**
     * Looks up the platform's status bar height by resource name, and returns 0 when no such
     * resource exists.
     */
    fun getStatusBarHeight(): Int {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * First the image moves and scales from the thumbnail geometry to its full place. Once
     * scaleHeight ends at 270 ms, the background fades from transparent to the window color over
     * 50 ms, while the toolbar, the quote text and the generate button fade in. The other
     * animators use their default durations.
     */
    fun runEnterAnimation() {
        val animatorSet = AnimatorSet()
        val xValue =
                ObjectAnimator.ofFloat(
                        image_view, View.TRANSLATION_X, maPassedLeft, 0f)

        val yValue = ValueAnimator.ofFloat(maPassedTop, 0f)
        yValue.addUpdateListener {
            image_view.translationY = it.animatedValue as Float
        }

        val scaleWidth = ValueAnimator.ofFloat(maWidthScale, 1f)
        scaleWidth.addUpdateListener {
            image_view.scaleX = it.animatedValue as Float
        }

        val scaleHeight = ValueAnimator.ofFloat(maHeightScale, 1f)
        // Only this animator has a set length, and the fade stage is timed from its end.
        scaleHeight.duration = 270L
        scaleHeight.addUpdateListener {
            image_view.scaleY = it.animatedValue as Float
        }

        // The background starts transparent, so the screen underneath shows around the image while
        // it moves.
        val colorFrom = Color.TRANSPARENT
        val colorTo = ContextCompat.getColor(act, R.color.window_background)

        val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo)
        colorAnimation.duration = 50L
        colorAnimation.addUpdateListener {
            container.setBackgroundColor(it.animatedValue as Int)
        }

        val mToolbarAlpha =
                ObjectAnimator.ofFloat(mToolbar, View.ALPHA, 0f, 1f)
        val mTextViewAlpha =
                ObjectAnimator.ofFloat(quote_text, View.ALPHA, 0f, 1f)
        val mGenerateAlpha =
                ObjectAnimator.ofFloat(generate, View.ALPHA, 0f, 1f)
        animatorSet.interpolator = sDecelerateInterpolator
        animatorSet
                .play(yValue)
                .with(xValue)
                .with(scaleHeight)
                .with(scaleWidth)
        animatorSet
                .play(colorAnimation)
                .with(mToolbarAlpha)
                .with(mTextViewAlpha)
                .with(mGenerateAlpha)
                .after(scaleHeight)
        animatorSet.start()
    }

    /**
     * Runs the enter animation in reverse order. First the background, toolbar and text fade out;
     * then the image moves and scales back to the thumbnail geometry; then the activity finishes.
     * The generate button is not faded here.
     */
    fun runExitAnimation() {
        val animatorSet = AnimatorSet()
        val xValue =
                ObjectAnimator.ofFloat(image_view, View.TRANSLATION_X, 0f, maPassedLeft)

        val yValue = ValueAnimator.ofFloat(0f, maPassedTop)
        yValue.addUpdateListener {
            image_view.translationY = it.animatedValue as Float
        }

        val scaleWidth = ValueAnimator.ofFloat(1f, maWidthScale)
        scaleWidth.addUpdateListener {
            image_view.scaleX =it.animatedValue as Float
        }

        val scaleHeight = ValueAnimator.ofFloat(1f, maHeightScale)
        scaleHeight.addUpdateListener {
            image_view.scaleY = it.animatedValue as Float
        }

        val colorTo = Color.TRANSPARENT
        val colorFrom = ContextCompat.getColor(act, R.color.window_background)

        val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo)
        colorAnimation.duration = 50L
        colorAnimation.addUpdateListener {
            container.setBackgroundColor(it.animatedValue as Int)
        }

        val mToolbarAlpha =
                ObjectAnimator.ofFloat(mToolbar, View.ALPHA, 1f, 0f)
        val mTextViewAlpha =
                ObjectAnimator.ofFloat(quote_text, View.ALPHA, 1f, 0f)
        // Set on the AnimatorSet, this duration applies to every child, overriding the 50 ms of
        // colorAnimation, so each of the two stages takes 250 ms.
        animatorSet.duration = 250
        animatorSet.interpolator = sAccelerateInterpolator
        animatorSet
                .play(colorAnimation)
                .with(mToolbarAlpha)
                .with(mTextViewAlpha)
        animatorSet
                .play(yValue)
                .with(xValue)
                .with(scaleHeight)
                .with(scaleWidth)
                .after(colorAnimation)
        // finish is called only when the whole set has ended, after both stages.
        animatorSet.addListener(
                object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}

                    override fun onAnimationEnd(animation: Animator) {
                        finish()
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}
                })
        animatorSet.start()
    }
}
