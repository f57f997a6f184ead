package com.dratebex.dailyPictureQuotes

import android.content.Intent
import android.os.Looper
import android.support.v4.content.FileProvider
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import com.dratebex.dailyPictureQuotes.adapter.QuoteImageAdapter
import com.dratebex.dailyPictureQuotes.database.DailyQuoteOpenHelper
import com.dratebex.dailyPictureQuotes.extensions.bus
import com.dratebex.dailyPictureQuotes.ui.MainActivity
import com.dratebex.dailyPictureQuotes.ui.QuoteWithTabsFragment
import com.dratebex.dailyPictureQuotes.utils.PreferenceUtils
import com.squareup.otto.Bus
import com.squareup.picasso.Picasso
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import stubs.server.QuoteServer
import java.io.File
import java.time.Duration
import java.net.URL

/** The quote server stand-in, started once on a free port of this machine for the tests. */
object TestQuoteServer {
    val server: QuoteServer by lazy { QuoteServer.start(0, File("stubs/data")) }
}

/**
 * A fresh install pointed at the test server: the app keeps its database helper and preferences
 * reader in statics (as FileProvider its roots, Picasso its cache, and Otto the objects on the
 * bus), which outlive Robolectric's per-test application.
 */
fun useQuoteServer(): DailyImageApplication {
    resetStatics()
    val app = RuntimeEnvironment.getApplication() as DailyImageApplication
    (Bus::class.java.getDeclaredField("handlersByType").apply { isAccessible = true }.get(app.bus) as MutableMap<*, *>).clear()
    app.mJsonRPC2Session = JSONRPC2Session(URL(TestQuoteServer.server.baseUrl))
    return app
}

/** Runs the main looper until [condition] holds, while background tasks and the server work. */
fun waitUntil(what: String, timeoutMs: Long = 20000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Picasso hands its results to the main thread in batches a moment apart: the clock must move. */
fun waitForPicasso(what: String, condition: () -> Boolean) =
        waitUntil(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }

/** Drops the statics that would carry one test's application into the next. */
fun resetStatics() {
    DailyQuoteOpenHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    PreferenceUtils::class.java.getDeclaredField("sPreferenceUtils").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
}

fun startMain(intent: Intent? = null): MainActivity = buildMain(intent).setup().get()

fun buildMain(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).also { started.add(it.get()) }

/** The activities a test started, taken off the bus afterwards. */
val started = mutableListOf<MainActivity>()

fun cleanUp() {
    // A page still on its way would otherwise be handed to the main looper in the next test's setup.
    val pool = Class.forName("org.jetbrains.anko.BackgroundExecutor").getDeclaredField("executor")
            .apply { isAccessible = true }.get(null) as java.util.concurrent.ThreadPoolExecutor
    waitUntil("the background tasks") { pool.activeCount == 0 }
    started.forEach { runCatching { it.bus.unregister(it) } }
    started.clear()
    resetStatics()
}

fun tabs(activity: MainActivity): QuoteWithTabsFragment =
        activity.supportFragmentManager.findFragmentByTag("QuoteWithTabsFragment") as QuoteWithTabsFragment

fun tabTitles(activity: MainActivity): List<String> {
    val tabLayout = tabs(activity).tabLayout
    return (0 until tabLayout.tabCount).map { tabLayout.getTabAt(it)!!.text.toString() }
}

fun ids(list: RecyclerView): List<String> = (list.adapter as QuoteImageAdapter).mData.map { it.id }

/** Pulls a list down to refresh: runs what the SwipeRefreshLayout gives to its listener. */
fun pull(layout: SwipeRefreshLayout) {
    val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (field.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** The English quotes of stubs/data, newest first, are q01..q21; page size 10. */
val firstPage = (1..10).map { "q%02d".format(it) }
