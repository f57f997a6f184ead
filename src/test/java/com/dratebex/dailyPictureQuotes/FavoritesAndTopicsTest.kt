/*
 * Robolectric tests of the favorites tab and the topic ordering dialog in MainActivity. favorite()
 * inserts rows straight into the database in call order, and storedQuoteIds() reads them back; the
 * tab's adapter data is compared with these rows after taps, pulls and deletes. The bus listener
 * records the download, share and favorite-refresh events that the screens post. The topic tests
 * reach the dialog's ItemTouchHelper callback by reflection to perform a drag's moves, then check
 * the order written to the Topics table and the rebuilt tab titles.
 */
package com.dratebex.dailyPictureQuotes

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v4.content.ContextCompat
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import android.widget.ImageView
import com.dratebex.dailyPictureQuotes.adapter.FavoriteAdapter
import com.dratebex.dailyPictureQuotes.database.FavoriteTable
import com.dratebex.dailyPictureQuotes.database.getDailyQuoteDatabase
import com.dratebex.dailyPictureQuotes.events.DownloadEvent
import com.dratebex.dailyPictureQuotes.events.FavoriteRefreshEvent
import com.dratebex.dailyPictureQuotes.events.ShareEvent
import com.dratebex.dailyPictureQuotes.extensions.bus
import com.dratebex.dailyPictureQuotes.ui.FavoriteFragment
import com.dratebex.dailyPictureQuotes.ui.MainActivity
import com.dratebex.dailyPictureQuotes.ui.TopicDialogFragment
import com.squareup.otto.Subscribe
import org.jetbrains.anko.db.insert
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavoritesAndTopicsTest {
    lateinit var app: DailyImageApplication

    /** What the screens post on the bus. */
    val posted = mutableListOf<Any>()
    /**
     * All three methods are named on; Otto dispatches by parameter type, so each event type
     * reaches exactly one method.
     */
    val listener = object {
        @Subscribe fun on(e: DownloadEvent) { posted.add(e) }
        @Subscribe fun on(e: ShareEvent) { posted.add(e) }
        @Subscribe fun on(e: FavoriteRefreshEvent) { posted.add(e) }
    }

    @Before
    fun setUp() {
        app = useQuoteServer()
        app.bus.register(listener)
    }

    @After
    fun tearDown() {
        app.bus.unregister(listener)
        cleanUp()
    }

    /**
     * Each call adds a new row even when the id is already stored, which the delete test uses to
     * make two q01 rows. Text and url are built from the id, so "url of q03" identifies q03's row.
     */
    private fun favorite(quoteId: String) = app.getDailyQuoteDatabase().use {
        insert(FavoriteTable.NAME.rep, FavoriteTable.QUOTE_ID.rep to quoteId,
                FavoriteTable.TEXT_QUOTE.rep to "text of $quoteId", FavoriteTable.IMAGE_URL.rep to "url of $quoteId")
    }

    private fun storedQuoteIds(): List<String> = app.getDailyQuoteDatabase().use {
        // Ordering by _id returns ids in insertion order, oldest first.
        rawQuery("select quote_id from Favorite order by _id", null)
                .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
    }

    private fun openFavorites(activity: MainActivity): FavoriteFragment {
        (activity.findViewById(R.id.bottom_navigation) as BottomNavigationView).menu
                .performIdentifierAction(R.id.action_favorites, 0)
        // The fragment is added after the tab action, so the test waits until the manager finds it
        // by tag.
        waitUntil("the Favorites tab") { activity.supportFragmentManager.findFragmentByTag("FavoriteFragment") != null }
        return activity.supportFragmentManager.findFragmentByTag("FavoriteFragment") as FavoriteFragment
    }

    /**
     * The adapter's data list, in the order the rows are shown.
     */
    private fun rows(list: RecyclerView) = (list.adapter as FavoriteAdapter).mData

    /** Taps [button] in the row at [position], and gives the button back. */
    private fun clickInRow(list: RecyclerView, position: Int, button: Int): View {
        // A row's view holder exists only once the list has laid that row out.
        waitUntil("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(button).apply { performClick() }
    }

    @Test
    fun favoritesTabListsNewestFirstRefreshesAndDownloadsOrSharesARow() {
        // Inserted oldest to newest, so the newest-first list reads q03, q02, q01.
        favorite("q01"); favorite("q02"); favorite("q03")
        // Granted up front, so the download button posts its event without asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = startMain()
        val fragment = openFavorites(activity)
        val list = fragment.mRecyclerView
        assertEquals(listOf("q03", "q02", "q01"), rows(list).map { it.quote_id })

        // A row added while the tab is open appears only after a pull to refresh.
        favorite("q04")
        pull(fragment.mSwipeRefreshLayout)
        assertEquals(listOf("q04", "q03", "q02", "q01"), rows(list).map { it.quote_id })
        assertFalse(fragment.mSwipeRefreshLayout.isRefreshing)

        // Positions refer to the refreshed list: 1 is q03 and 2 is q02, so the events carry "url
        // of q03" and "url of q02".
        clickInRow(list, 1, R.id.download_button)
        clickInRow(list, 2, R.id.share_button)
        assertEquals(listOf("download url of q03", "share url of q02"), posted.map {
            when (it) { is DownloadEvent -> "download ${it.mUrl}"; is ShareEvent -> "share ${it.mUrl}"; else -> "$it" }
        })
    }

    @Test
    fun deletingAFavoriteRemovesEveryRowOfThatQuote() {
        // Two rows share q01. Newest first puts the second q01 at position 0.
        favorite("q01"); favorite("q02"); favorite("q01")
        val list = openFavorites(startMain()).mRecyclerView
        val deleted = rows(list)[0]
        assertEquals("q01", deleted.quote_id)
        // The returned button is tapped a second time. The table must still hold only q02 and the
        // bus only one refresh event.
        clickInRow(list, 0, R.id.delete_button).performClick() // a second tap while the row leaves
        assertEquals(listOf("q02"), storedQuoteIds())
        // The adapter drops only the tapped row and keeps two of its three, while the table loses
        // both q01 rows.
        assertEquals(2, rows(list).size)
        assertFalse(rows(list).contains(deleted))
        assertTrue(posted.single() is FavoriteRefreshEvent)
    }

    @Test
    fun favoritesTabCoversTheQuotesList() {
        val activity = startMain()
        val recent = tabs(activity).adapter.getItem(0).mRecyclerView
        // The picture must be drawn before its position on screen is measured.
        waitForPicasso("a quote picture") { recent.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<ImageView>(R.id.image_view)?.drawable != null }
        val image = recent.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.image_view)
        // getLocationInWindow fills at with the view's x and y in the window.
        val at = IntArray(2).apply(image::getLocationInWindow)
        openFavorites(activity)
        val root = activity.window.decorView
        // Draws the whole window into a bitmap after the switch to favorites.
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).apply { root.draw(Canvas(this)) }
        // The pixel at the centre of where the picture was must be the window background color, so
        // no part of the Recent list shows through.
        assertEquals(ContextCompat.getColor(app, R.color.window_background),
                screen.getPixel(at[0] + image.width / 2, at[1] + image.height / 2))
    }

    // The topic dialog

    private fun topicDialog(activity: MainActivity) =
            activity.supportFragmentManager.findFragmentByTag(TopicDialogFragment.TAG) as TopicDialogFragment?

    private fun storedTopics(): List<Pair<String, Int>> = app.getDailyQuoteDatabase().use {
        // Ties on tab_order are broken by _id, so the result order is stable.
        rawQuery("select label, tab_order from Topics order by tab_order, _id", null)
                .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) to c.getInt(1) else null }.toList() }
    }

    /**
     * The topic labels in their starting order; the tab titles put Recent in front of them.
     */
    private val seeded = listOf("Inspirational", "Friendship", "Love", "Relationship", "Happiness", "Motivation",
            "Fitness", "Here for you", "Life")

    @Test
    fun draggingTopicsAndSavingRewritesTheOrderAndRebuildsTheTabs() {
        val activity = startMain()
        // The dialog is shown on the first start, so it is there without a tap.
        val dialog = topicDialog(activity)!!
        val topics = dialog.recyclerView
        // Rows 0 to 3 must be laid out because the moves below use them.
        waitUntil("the topic rows") { topics.findViewHolderForAdapterPosition(3) != null }
        // What a drag does: ItemTouchHelper asks its callback to move the dragged row onto another.
        fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
        // The helper attaches as an item decoration, so it is found in the list's private
        // mItemDecorations field; its callback is in the helper's mCallback.
        val touchHelper = (field(topics, "mItemDecorations") as List<*>).single { it is ItemTouchHelper }!!
        val callback = field(touchHelper, "mCallback") as ItemTouchHelper.Callback
        val row = { position: Int -> topics.findViewHolderForAdapterPosition(position)!! }
        // Drag flags are packed from bit 16 up, so shifting right by 16 leaves the drag
        // directions: up and down only.
        assertEquals(ItemTouchHelper.UP or ItemTouchHelper.DOWN, callback.getMovementFlags(topics, row(0)) shr 16)
        // Moving 0 onto 2 takes Inspirational out and reinserts it, giving Friendship, Love,
        // Inspirational, Relationship.
        assertTrue(callback.onMove(topics, row(0), row(2)))
        // Moving 3 onto 1 then gives Friendship, Relationship, Love, Inspirational, the order
        // below. A plain swap would give a different order.
        assertTrue(callback.onMove(topics, row(3), row(1)))
        val order = listOf("Friendship", "Relationship", "Love", "Inspirational", "Happiness", "Motivation",
                "Fitness", "Here for you", "Life")
        assertEquals(order, dialog.adapter.mItems.map { it.name })

        // Save writes the order, closes the dialog and rebuilds the tabs, so the test waits for
        // both.
        dialog.view!!.findViewById<View>(R.id.saveBtn).performClick()
        waitUntil("the dialog closed and the tabs rebuilt") {
            topicDialog(activity) == null && tabTitles(activity) == listOf("Recent") + order
        }
        // tab_order is stored as each label's 0-based position in the new order.
        assertEquals(order.mapIndexed { i, label -> label to i }, storedTopics())
        waitUntil("quotes in the rebuilt Recent tab") { ids(tabs(activity).adapter.getItem(0).mRecyclerView).isNotEmpty() }
    }

    @Test
    fun laterClosesTheTopicsDialogWithoutSaving() {
        val before = storedTopics()
        val activity = startMain()
        val dialog = topicDialog(activity)!!
        // Changes only the dialog's in-memory list; Later must not write it.
        dialog.adapter.onItemMove(0, 2)
        dialog.view!!.findViewById<View>(R.id.laterBtn).performClick()
        waitUntil("the dialog closed") { topicDialog(activity) == null }
        assertEquals(before, storedTopics())
        // The tabs keep the seeded order, with Recent first.
        assertEquals(listOf("Recent") + seeded, tabTitles(activity))
    }
}
