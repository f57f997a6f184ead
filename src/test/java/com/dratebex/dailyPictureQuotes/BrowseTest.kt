/*
 * Robolectric tests of the quote browser in MainActivity, run against a test quote server. They
 * cover the tab list, paging and pull-to-refresh of the Recent list, filtering by topic and
 * language, and what favourite, download and share do once their events reach the app. Each test
 * starts the activity itself and waits on a tab's RecyclerView with waitUntil, because pages
 * arrive asynchronously. Download and share go through Picasso, so they wait with waitForPicasso
 * and then read the chooser the activity started.
 */
package com.dratebex.dailyPictureQuotes

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import android.preference.PreferenceManager
import android.support.v4.content.FileProvider
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import com.dratebex.dailyPictureQuotes.adapter.QuoteImageAdapter
import com.dratebex.dailyPictureQuotes.database.DailyQuoteOpenHelper
import com.dratebex.dailyPictureQuotes.database.getDailyQuoteDatabase
import com.dratebex.dailyPictureQuotes.events.DownloadEvent
import com.dratebex.dailyPictureQuotes.events.FavoriteRefreshEvent
import com.dratebex.dailyPictureQuotes.events.ShareEvent
import com.dratebex.dailyPictureQuotes.extensions.bus
import com.dratebex.dailyPictureQuotes.ui.ImageQuoteFragment
import com.dratebex.dailyPictureQuotes.ui.MainActivity
import com.dratebex.dailyPictureQuotes.ui.QuoteWithTabsFragment
import com.dratebex.dailyPictureQuotes.ui.SettingsFragment
import com.dratebex.dailyPictureQuotes.utils.PreferenceUtils
import com.squareup.otto.Bus
import com.squareup.otto.Subscribe
import com.squareup.picasso.Picasso
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    lateinit var app: DailyImageApplication

    @Before
    fun setUp() {
        // Every test takes its application from useQuoteServer before it starts any activity, and
        // cleanUp runs after it.
        app = useQuoteServer()
    }

    @After
    fun tearDown() {
        // The download test may switch on death on file URI exposure; switching it off here keeps
        // that setting out of later tests.
        StrictMode.disableDeathOnFileUriExposure()
        cleanUp()
    }

    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Returns the fragment at a tab index in the pager's adapter; index 0 is the Recent tab.
     */
    private fun page(activity: MainActivity, index: Int): ImageQuoteFragment =
            tabs(activity).adapter.getItem(index)

    @Test
    fun browseListsRecentQuotesAndPullRefreshes() {
        val activity = startMain()
        assertEquals("Recent", tabTitles(activity)[0])
        val recent = page(activity, 0)
        // The first page must hold at least ten rows, and its first ten ids must equal firstPage
        // in order.
        waitUntil("the first page") { ids(recent.mRecyclerView).size >= 10 }
        assertEquals(firstPage, ids(recent.mRecyclerView).take(10))
        pull(recent.mSwipeRefreshLayout)
        // The refresh must finish and refill the list with the same first page, and no id may
        // appear twice, so the refreshed rows are not simply added after the old ones.
        waitUntil("the refreshed list") { !recent.mSwipeRefreshLayout.isRefreshing && ids(recent.mRecyclerView).isNotEmpty() }
        val after = ids(recent.mRecyclerView)
        assertEquals(firstPage, after.take(10))
        assertEquals(after.distinct(), after)
    }

    @Test
    fun favouriteFromTheListStoresTheRowAndHidesTheButton() {
        val events = mutableListOf<FavoriteRefreshEvent>()
        // Collects every FavoriteRefreshEvent posted on the app's bus, so the test can count how
        // many the click caused.
        val listener = object { @Subscribe fun on(e: FavoriteRefreshEvent) { events.add(e) } }
        app.bus.register(listener)
        try {
            val activity = startMain()
            val list = page(activity, 0).mRecyclerView
            waitUntil("the first row") { list.findViewHolderForAdapterPosition(0) != null }
            val button = { list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.favorite_button) }
            assertEquals(View.VISIBLE, button().visibility)
            button().performClick()
            waitUntil("the button hidden") { button().visibility == View.GONE }
            // The button's parent must shrink to zero width, so whatever sits beside the button is
            // hidden along with it.
            waitUntil("its word gone with it") { (button().parent as View).width == 0 }
            assertEquals(1, events.size)
            // Reads each Favorite row as a pair of quote id and image URL. Exactly one row must
            // exist: q01 with the first served image.
            val rows = app.getDailyQuoteDatabase().use {
                rawQuery("select quote_id, image_url from Favorite", null)
                        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) to c.getString(1) else null }.toList() }
            }
            assertEquals(listOf("q01" to image(0)), rows)
        } finally {
            // The listener is unregistered in finally, so it never stays on the bus after a
            // failing test.
            app.bus.unregister(listener)
        }
    }

    private fun image(n: Int) = TestQuoteServer.server.baseUrl + "files/images/quote-$n.png"

    /** A served picture that no list shows, so Picasso has to fetch it. */
    private fun background(n: Int) = TestQuoteServer.server.baseUrl + "files/backgrounds/bg-$n.png"

    /**
     * A file passes when BitmapFactory can decode its bytes, since decodeByteArray returns null
     * for data it cannot read.
     */
    private fun isPng(file: File) = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) != null }

    @Test
    fun downloadWritesAPngAndOffersToViewIt() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Builds a MainActivity, takes it through its whole life and destroys it before the live
        // one starts. The last assertion checks that this destroyed activity started nothing when
        // the download event was posted.
        val closed = buildMain().setup().pause().stop().destroy().get()
        val activity = startMain()
        // As the system does for a target of 24 or more: a file:// URI that leaves the app is fatal.
        if (app.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.N) StrictMode.enableDeathOnFileUriExposure()
        app.bus.post(DownloadEvent("q01", background(0)))
        repeat(3) { System.gc() } // Picasso holds a Target only weakly
        waitForPicasso("the View Image chooser") { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("View Image", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("image/png", view.type)
        // The viewed file must sit directly in saveFolder; canonical paths are compared so that
        // links or relative parts do not change the result.
        val file = File(view.data!!.path!!)
        assertEquals(DailyImageApplication.saveFolder.canonicalFile, file.parentFile.canonicalFile)
        assertTrue(file.name.endsWith(".png") && isPng(file))
        assertNull("a closed MainActivity handled the download too", shadowOf(closed).nextStartedActivity)
    }

    @Test
    fun shareWritesAPngToTheCacheAndSharesItsContentUri() {
        val activity = startMain()
        app.bus.post(ShareEvent("q02", background(1)))
        repeat(3) { System.gc() }
        waitForPicasso("the Share Quote chooser") { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share Quote", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The provider's "images" root is cacheDir/images.
        assertTrue(uri.toString().startsWith("content://com.dratebex.dailyPictureQuotes.fileprovider/images/"))
        // Without this grant flag, the app receiving the content URI could not read the file
        // behind it.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The URI path begins with the images root, so joining it to cacheDir gives
        // cacheDir/images/…, the file that was written.
        val file = File(app.cacheDir, uri.path!!)
        assertTrue(file.name.endsWith(".png") && isPng(file))
    }

    // Rules of the quote list

    @Test
    fun tabsFollowTheTopicsOrder() {
        // Reverses the seeded order: a higher _id gets a lower tab_order (1 becomes 19, 9 becomes
        // 11), so the last seeded topic becomes the first tab after Recent.
        app.getDailyQuoteDatabase().use { execSQL("update Topics set tab_order = 20 - _id") }
        val activity = startMain()
        assertEquals(listOf("Recent", "Life", "Here for you", "Fitness", "Motivation", "Happiness",
                "Relationship", "Love", "Friendship", "Inspirational"), tabTitles(activity))
    }

    @Test
    fun scrollingPastAPageLoadsTheNextFromTheLastCursor() {
        val recent = page(startMain(), 0)
        val list = recent.mRecyclerView
        waitUntil("the first page") { ids(list).size >= 10 }
        // Brings the last loaded row into view, so the end of the list is reached.
        list.scrollToPosition(ids(list).size - 1)
        // Scrolled to the end, the list goes on reporting scrolls until the next page comes.
        waitUntil("the second page") { recent.mScrollListener.onScrolled(list, 0, 10); ids(list).size > 10 }
        // The second page must continue right after the first: ids q01 to q20 in order, with no
        // repeats.
        assertEquals((1..20).map { "q%02d".format(it) }, ids(list).take(20))
        assertEquals(ids(list).distinct(), ids(list))
    }

    @Test
    fun aTopicTabListsOnlyThatTopicsQuotes() {
        val activity = startMain()
        // The tab is looked up by its title because tab positions depend on tab_order.
        val index = tabTitles(activity).indexOf("Fitness")
        tabs(activity).tabLayout.getTabAt(index)!!.select()
        val list = page(activity, index).mRecyclerView
        waitUntil("the Fitness quotes") { ids(list).isNotEmpty() }
        assertEquals(listOf("q12", "q13", "q14"), ids(list))
    }

    @Test
    fun languagesFollowTheLanguageSettings() {
        // With only Tagalog switched on, the Recent tab must list just the four Tagalog quotes.
        prefs().edit().putBoolean(SettingsFragment.PREF_LANG_TAGALOG, true)
                .putBoolean(SettingsFragment.PREF_LANG_ENGLISH, false).commit()
        val list = page(startMain(), 0).mRecyclerView
        waitUntil("the Tagalog quotes") { ids(list).isNotEmpty() }
        assertEquals(listOf("q22", "q23", "q24", "q25"), ids(list))
    }

    @Test
    fun theLastTabIsReopenedOnlyWhenThatSettingIsOn() {
        // With PREF_LAST_TAB not set, the stored index 3 is reopened and that tab's list loads.
        prefs().edit().putInt(DailyImageApplication.PREF_LAST_TAB_OPEN, 3).commit()
        val reopened = startMain()
        assertEquals(3, tabs(reopened).viewPager.currentItem)
        val list = page(reopened, 3).mRecyclerView
        waitUntil("the reopened tab's quotes") { ids(list).isNotEmpty() }

        // Once the setting says not to reopen the last tab, the activity starts on tab 0 and the
        // stored index is also overwritten with 0.
        prefs().edit().putString(SettingsFragment.PREF_LAST_TAB, SettingsFragment.LAST_TAB_NO).commit()
        val fresh = startMain()
        assertEquals(0, tabs(fresh).viewPager.currentItem)
        assertEquals(0, prefs().getInt(DailyImageApplication.PREF_LAST_TAB_OPEN, -1))
    }
}

