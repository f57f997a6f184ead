/*
 * Robolectric tests of the quote detail screen. Each test builds DetailActivity from an intent,
 * either the list extras a row click sends or a deep-link VIEW URI, and drives it with synthetic
 * touch gestures, menu clicks and back presses. The tests then check the shown quote text, the
 * activities it starts, the ad counter in shared preferences and the favorites table. setUp
 * registers a listener on the application's bus so posted DownloadEvent and ShareEvent objects
 * collect in posted, and tearDown unregisters it. Main-looper work is run explicitly after
 * gestures and clicks, before any result is read.
 */
package com.dratebex.dailyPictureQuotes

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import com.dratebex.dailyPictureQuotes.adapter.QuoteImage
import com.dratebex.dailyPictureQuotes.database.FavoriteTable
import com.dratebex.dailyPictureQuotes.database.getDailyQuoteDatabase
import com.dratebex.dailyPictureQuotes.design.DesignActivity
import com.dratebex.dailyPictureQuotes.events.DownloadEvent
import com.dratebex.dailyPictureQuotes.events.ShareEvent
import com.dratebex.dailyPictureQuotes.extensions.bus
import com.dratebex.dailyPictureQuotes.ui.DetailActivity
import com.dratebex.dailyPictureQuotes.ui.MainActivity
import com.squareup.otto.Subscribe
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session
import lib.monmonja.library.extensions.PREF_UNLOCKED_ALL
import org.jetbrains.anko.db.select
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    /**
     * Assigned in setUp before each test; every intent, preference and database lookup below is
     * made against it.
     */
    lateinit var app: DailyImageApplication
    /**
     * Events delivered to listener, in arrival order; tests index into it, so the first post is
     * posted[0].
     */
    private val posted = mutableListOf<Any>()
    private val listener = object {
        @Subscribe fun download(e: DownloadEvent) { posted.add(e) }
        @Subscribe fun share(e: ShareEvent) { posted.add(e) }
    }

    @Before
    fun setUp() {
        // Registering after useQuoteServer puts the listener on the bus of the app instance this
        // test uses.
        app = useQuoteServer()
        app.bus.register(listener)
    }

    @After
    fun tearDown() {
        // Paired with the register in setUp, so the listener stops receiving events once its test
        // is over.
        app.bus.unregister(listener)
    }

    /** The server's first two pages (English, newest first): q01..q10, then q11..q20. */
    private fun page(n: Int) = (1..10).map { i ->
        val id = "q%02d".format((n - 1) * 10 + i)
        // For n = 2 and i = 1 the id is q11. Every quote uses the same picture file on the test
        // server and uses its own id as its cursor.
        QuoteImage(id = id, text_quote = "text $id", url = TestQuoteServer.server.baseUrl + "files/images/quote-0.png", cursor = id)
    }

    /** DetailActivity as the list opens it (the extras of DetailActivity.gotoDetailsActivity). */
    private fun detailController(list: List<QuoteImage>, index: Int) = Robolectric.buildActivity(DetailActivity::class.java,
            Intent(app, DetailActivity::class.java)
                    .putExtra(DetailActivity.EXTRA_IMAGE, list[index])
                    .putExtra(DetailActivity.EXTRA_LIST, ArrayList(list))
                    .putExtra(DetailActivity.EXTRA_LIST_INDEX, index)).setup()

    /**
     * Returns only the activity; tests that need the controller, for example to recreate, call
     * detailController directly.
     */
    private fun detail(list: List<QuoteImage>, index: Int): DetailActivity = detailController(list, index).get()

    /**
     * Sends a three-event horizontal gesture at y = 500: down at fromX, a move at the midpoint and
     * up at toX, 10 ms apart. From 400 to 50, dx is -350, a left swipe to the next quote; from 50
     * to 400 is a right swipe to the previous one. touch defaults to the activity's onTouchEvent,
     * and a test can pass a view's listener instead.
     */
    private fun fling(activity: DetailActivity, fromX: Float, toX: Float, touch: (MotionEvent) -> Any? = { activity.onTouchEvent(it) }) {
        // All three events share this down time, which ties them into one gesture; only the event
        // time advances.
        val t = SystemClock.uptimeMillis()
        for ((dt, action, x) in listOf(Triple(0L, MotionEvent.ACTION_DOWN, fromX),
                Triple(10L, MotionEvent.ACTION_MOVE, (fromX + toX) / 2), Triple(20L, MotionEvent.ACTION_UP, toX))) {
            // Arguments are downTime, eventTime, action, x, y and metaState.
            val e = MotionEvent.obtain(t, t + dt, action, x, 500f, 0)
            touch(e)
            // Each obtained event goes back to the pool after delivery, so a handler cannot keep a
            // reference to it.
            e.recycle()
        }
        // Runs what the gesture posted to the main looper, such as the quote swap, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun quoteText(activity: DetailActivity) = (activity.findViewById(R.id.quote_text) as TextView).text.toString()

    private fun menu(activity: DetailActivity) = (activity.findViewById(R.id.toolbar) as Toolbar).menu

    /** The toolbar's up arrow is handled, and leads back to the list (the system does the navigation). */
    private fun assertUpLeadsToMain(activity: DetailActivity) {
        // clickMenuItem returns whether the activity handled home; the destination is then read
        // from the declared parent intent, because no activity is started.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home))
        assertEquals(MainActivity::class.java.name, activity.supportParentActivityIntent!!.component.className)
    }

    /**
     * The default preferences file, package name plus _preferences, opened in private mode 0;
     * tests seed the ad counter and the unlock flag here.
     */
    private val prefs get() = app.getSharedPreferences(app.packageName + "_preferences", 0)

    @Test
    fun rowOpensDetailSwipeLeftShowsNextQuoteAndGenerateOpensDesign() {
        // Starting from the real list gives the exact intent that a row click builds.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById(R.id.recycler_view) as RecyclerView
        // Rows arrive from the test server asynchronously. At least two rows are needed, so that
        // quotes[index + 1] exists for the swipe.
        waitUntil("rows in the Recent list") { list.childCount > 1 }
        list.getChildAt(0).performClick()
        // nextStartedActivity takes the intent off Robolectric's queue of started activities, and
        // the detail is then built from it by hand.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, intent.component.className)
        val quotes = intent.getParcelableArrayListExtra<QuoteImage>(DetailActivity.EXTRA_LIST)
        val index = intent.getIntExtra(DetailActivity.EXTRA_LIST_INDEX, -1)
        val activity = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()

        fling(activity, 400f, 50f)
        val next = quotes[index + 1].text_quote
        assertEquals(next, quoteText(activity))

        // Generate passes the quote now shown, the one reached by the swipe, to DesignActivity.
        activity.findViewById(R.id.generate).performClick()
        val design = shadowOf(activity).nextStartedActivity
        assertEquals(DesignActivity::class.java.name, design.component.className)
        assertEquals(next, design.getStringExtra(DesignActivity.EXTRA_QUOTE))
        assertUpLeadsToMain(activity)
    }

    @Test
    fun deepLinkShowsTheQuoteOfTheLastPathSegment() {
        // The quote id q05 is the URI's last path segment. Its text has to be fetched, so the test
        // waits for it instead of reading it at once.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://dailypicturequotes.example.com/quote/q05"))
        val activity = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        waitUntil("the deep-linked quote") { quoteText(activity) == "Love is the quiet choice made again every morning." }
        assertUpLeadsToMain(activity)
    }

    @Test
    fun swipesOverTheQuoteBeforeAnyHasLoadedAreIgnored() {
        // Set before the activity is built, so the activity's lookup of q05 goes through this
        // session.
        app.mJsonRPC2Session = JSONRPC2Session(URL(TestQuoteServer.server.baseUrl + "files/none")) // no answers
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://dailypicturequotes.example.com/quote/q05"))
        val activity = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        // The swipes go to the scroll view's touch listener, the path a finger over the quote text
        // takes, instead of to the activity.
        val scroll = activity.findViewById(R.id.scroll_view)
        val overScroll = { e: MotionEvent -> shadowOf(scroll).onTouchListener.onTouch(scroll, e) }
        fling(activity, 400f, 50f, overScroll)
        fling(activity, 50f, 400f, overScroll)
        // The placeholder text survives both directions, so neither swipe moved through a list
        // that has nothing loaded.
        assertEquals("Loading...", quoteText(activity))
    }

    @Test
    fun aRecreatedDetailShowsItsQuoteAndPicture() {
        // recreate() destroys and rebuilds the activity; index 2 of page 1 must come back as q03.
        val activity = detailController(page(1), 2).recreate().get()
        assertEquals("text q03", quoteText(activity))
        waitForPicasso("the picture") { (activity.findViewById(R.id.image_view) as ImageView).drawable != null }
    }

    @Test
    fun aPictureThatFailsToLoadStillBringsInTheQuoteAndControls() {
        // A picture URL whose load fails, which drives the error path of the image callback.
        val quote = QuoteImage(id = "q01", text_quote = "text q01", url = TestQuoteServer.server.baseUrl + "files/images/none.png")
        val activity = detail(listOf(quote), 0)
        repeat(3) { System.gc() } // Picasso holds a Target only weakly
        // The toolbar and the generate button must reach full alpha even though the picture
        // failed, so the fade-in does not depend on a successful load.
        waitForPicasso("the toolbar and the generate button faded in") {
            listOf(R.id.toolbar, R.id.generate).all { activity.findViewById(it).alpha == 1f }
        }
        assertEquals("text q01", quoteText(activity))
    }

    @Test
    fun backOnTheTenthExitShowsTheAdResetsTheCounterAndFinishes() {
        // A counter of 9 makes this back press the tenth exit.
        prefs.edit().putInt(DetailActivity.PREF_ADS_COUNTER, 9).commit()
        val activity = detail(page(1), 0)
        activity.onBackPressed()
        // After back, isLoaded reads false when the interstitial was shown; the next test asserts
        // true for the same field when no ad is shown.
        assertFalse("the interstitial was shown", activity.mInterstitialAd.isLoaded)
        // The counter goes from 9 to 1, not to 10 or 0.
        assertEquals(1, prefs.getInt(DetailActivity.PREF_ADS_COUNTER, -1))
        // Finishing is posted with a delay, so the main looper is advanced two seconds before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOtherwiseCountsAndFinishesWithoutAd() {
        prefs.edit().putInt(DetailActivity.PREF_ADS_COUNTER, 3).commit()
        val activity = detail(page(1), 0)
        activity.onBackPressed()
        assertTrue("no interstitial", activity.mInterstitialAd.isLoaded)
        assertEquals(4, prefs.getInt(DetailActivity.PREF_ADS_COUNTER, -1))
        // Even with no ad, finishing waits on the delay, so it is still false right after back.
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backWhenUnlockedShowsNoAdAndLeavesTheCounter() {
        // A counter of 9 would normally trigger the ad; with the unlock flag set, it stays at 9.
        prefs.edit().putBoolean(PREF_UNLOCKED_ALL, true).putInt(DetailActivity.PREF_ADS_COUNTER, 9).commit()
        val activity = detail(page(1), 0)
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.isFinishing)
        assertEquals(9, prefs.getInt(DetailActivity.PREF_ADS_COUNTER, -1))
    }

    @Test
    fun swipingIntoTheLastThreeFetchesTheNextPage() {
        // Ten quotes from index 5: the first swipe reaches 6 with 6..9 left, the second reaches 7,
        // which is inside 7..9, the last three.
        val activity = detail(page(1), 5)
        fling(activity, 400f, 50f) // index 6: four left, no fetch
        // A real sleep plus idle gives any started fetch time to land, so the unchanged size of 10
        // shows that no fetch ran.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(10, activity.mList.size)
        fling(activity, 400f, 50f) // index 7: within the last three
        waitUntil("the next page") { activity.mList.size == 20 }
        // Page 2 is appended after page 1 in server order, q11 to q20.
        assertEquals(page(2).map { it.id }, activity.mList.drop(10).map { it.id })
    }

    @Test
    fun swipeRightStopsAtTheFirstQuote() {
        // From index 1, the first right swipe reaches q01 and the second stays there. A left swipe
        // then shows q02, so the index never went below 0.
        val activity = detail(page(1), 1)
        fling(activity, 50f, 400f)
        fling(activity, 50f, 400f)
        assertEquals("text q01", quoteText(activity))
        fling(activity, 400f, 50f)
        assertEquals("text q02", quoteText(activity))
    }

    @Test
    fun menuFavoriteStoresTheQuoteAndHidesTheAction() {
        // Index 2 of page 1 is q03.
        val activity = detail(page(1), 2)
        assertTrue(menu(activity).findItem(R.id.action_favorite).isVisible)
        shadowOf(activity).clickMenuItem(R.id.action_favorite)
        // The insert is read only after idling the looper, so it may be completed by posted work.
        shadowOf(Looper.getMainLooper()).idle()
        // Reads every quote_id in the favorites table; exactly one row, q03, means one click
        // stores one row.
        val ids = app.getDailyQuoteDatabase().use {
            select(FavoriteTable.NAME.rep, FavoriteTable.QUOTE_ID.rep).exec {
                // Walks the cursor until moveToNext returns false.
                generateSequence { if (moveToNext()) getString(0) else null }.toList()
            }
        }
        assertEquals(listOf("q03"), ids)
        // Once the quote is a favorite, the action is hidden.
        assertFalse(menu(activity).findItem(R.id.action_favorite).isVisible)
    }

    @Test
    fun menuDownloadPostsTheEventWhenGrantedAndAsksOtherwise() {
        // Index 3 of page 1 is q04.
        val activity = detail(page(1), 3)
        shadowOf(activity).clickMenuItem(R.id.action_download)
        // Without the storage permission, the click only requests it and nothing is posted to the
        // bus.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        assertTrue(posted.isEmpty())

        // After the grant, download posts a DownloadEvent with the quote's id and url, and share
        // posts a ShareEvent; they arrive in click order.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(activity).clickMenuItem(R.id.action_download)
        shadowOf(activity).clickMenuItem(R.id.action_share)
        val download = posted[0] as DownloadEvent
        assertEquals("q04" to page(1)[3].url, download.mId to download.mUrl)
        assertEquals("q04", (posted[1] as ShareEvent).mId)
    }
}
