/*
 * Robolectric tests of MainActivity's start-up, bottom navigation, settings screen, back handling
 * and rate dialog. Each test gets the app from useQuoteServer and builds a fresh activity with
 * start(). Results are read from the default shared preferences, the shadowed AlarmManager's
 * scheduled alarms, fragments found by tag, started intents and Robolectric's latest alert dialog.
 * Preferences and the alarm shadow are lazy, so they are looked up only after setUp has assigned
 * app.
 */
package com.dratebex.dailyPictureQuotes

import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v4.graphics.ColorUtils
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.RadioButton
import com.dratebex.dailyPictureQuotes.ui.FavoriteFragment
import com.dratebex.dailyPictureQuotes.ui.MainActivity
import com.dratebex.dailyPictureQuotes.ui.QuoteWithTabsFragment
import com.dratebex.dailyPictureQuotes.ui.SettingsFragment
import com.dratebex.dailyPictureQuotes.ui.TopicDialogFragment
import lib.monmonja.library.extensions.PREF_UNLOCKED_ALL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import android.preference.PreferenceManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    lateinit var app: DailyImageApplication
    private val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(app) }
    /**
     * Shadow of the app's alarm service, which lists the alarms the app has scheduled.
     */
    private val alarms by lazy { shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager) }

    @Before
    fun setUp() {
        app = useQuoteServer()
    }

    /**
     * setup() runs create, start, post-create, resume and visible, so the activity is on screen
     * when it is returned.
     */
    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Taps the bottom bar's item [id], as a user does. */
    private fun MainActivity.selectTab(id: Int) {
        // Clicks the item's view inside the bar instead of calling its listener, then idles so the
        // fragment transaction runs.
        findViewById(R.id.bottom_navigation).findViewById<android.view.View>(id).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun startShowsQuotesTabTopicDialogAndSchedulesTheAlarm() {
        val activity = start().get()
        assertNotNull(activity.supportActionBar)
        assertEquals(3, (activity.findViewById(R.id.bottom_navigation) as BottomNavigationView).menu.size())
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("QuoteWithTabsFragment") as QuoteWithTabsFragment)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(TopicDialogFragment.TAG))
        // single() also requires that exactly one alarm is scheduled, repeating every three days.
        assertEquals(AlarmManager.INTERVAL_DAY * 3, alarms.scheduledAlarms.single().interval)
        waitUntil("quotes in the Recent tab") {
            (activity.findViewById(R.id.recycler_view) as RecyclerView).adapter.itemCount > 0
        }
        // The topic dialog is shown on the first start only.
        assertNull(start().get().supportFragmentManager.findFragmentByTag(TopicDialogFragment.TAG))
    }

    @Test
    fun settingsRescheduleTheAlarmKeepTheLastTabChoiceAndOpenTheStore() {
        val activity = start().get()
        activity.selectTab(R.id.action_settings)
        val settings = activity.supportFragmentManager.findFragmentByTag("SettingsFragment")!!
        val view = settings.view!!
        // Each radio button stores its choice and reschedules: every day gives a one-day interval,
        // and off leaves no alarm at all.
        view.findViewById<RadioButton>(R.id.everyDayRad).performClick()
        assertEquals(SettingsFragment.NOTI_EVERYDAY, prefs.getString(SettingsFragment.PREF_NOTIFICATION, null))
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.scheduledAlarms.single().interval)
        view.findViewById<RadioButton>(R.id.nofiOffRad).performClick()
        assertTrue(alarms.scheduledAlarms.isEmpty())

        view.findViewById<RadioButton>(R.id.labTabNo).performClick()
        assertEquals(SettingsFragment.LAST_TAB_NO, prefs.getString(SettingsFragment.PREF_LAST_TAB, null))

        // The rate button starts a VIEW intent for the Play Store web listing.
        view.findViewById<Button>(R.id.kowtsBtn).performClick()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.startsWith("https://play.google.com/store/apps/details"))

        view.findViewById<Button>(R.id.categoryBtn).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Opened from settings, the topic dialog lives in the fragment's child manager and hides
        // its Later button.
        val topics = settings.childFragmentManager.findFragmentByTag(TopicDialogFragment.TAG)!!
        assertEquals(android.view.View.GONE, topics.view!!.findViewById<Button>(R.id.laterBtn).visibility)
    }

    @Test
    fun removeAdsStaysUnpaidAndAnUnlockedKeyShowsTheAlert() {
        val activity = start().get()
        activity.selectTab(R.id.action_settings)
        val view = activity.supportFragmentManager.findFragmentByTag("SettingsFragment")!!.view!!
        view.findViewById<Button>(R.id.removeAdsBtn).performClick()
        // No store answers here: nothing is unlocked and no "already purchased" alert shows.
        assertFalse(prefs.contains(PREF_UNLOCKED_ALL))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        view.findViewById<Button>(R.id.restoreInAppBtn).performClick()
        assertFalse(prefs.contains(PREF_UNLOCKED_ALL))

        // Ads stay visible while nothing is unlocked.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.ad_view).visibility)

        // apply updates the in-memory preferences at once, so the next tap reads the flag.
        prefs.edit().putBoolean(PREF_UNLOCKED_ALL, true).apply()
        // With the flag set, remove ads shows an alert.
        view.findViewById<Button>(R.id.removeAdsBtn).performClick()
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
        // Once unlocked, the ads are hidden.
        assertEquals(android.view.View.GONE, start().get().findViewById(R.id.ad_view).visibility)
    }

    @Test
    fun backFromFavoritesReturnsToQuotesAndBackFromQuotesCloses() {
        val activity = start().get()
        activity.selectTab(R.id.action_favorites)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(FavoriteFragment::class.java.simpleName))
        assertTrue("the bar follows the tap",
                (activity.findViewById(R.id.bottom_navigation) as BottomNavigationView).menu.findItem(R.id.action_favorites).isChecked)
        // Back from favorites returns to quotes instead of finishing; idle lets the fragment
        // change run.
        activity.onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertNull(activity.supportFragmentManager.findFragmentByTag(FavoriteFragment::class.java.simpleName))
        // From quotes, back finishes at once, with no looper idle needed.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rateAppDialogShowsOnTheTwentiethResume() {
        val controller = start()
        // start() is the first resume, and each pause and resume adds one: 1 + 18 = 19 with no
        // dialog, and the next resume makes 20.
        repeat(18) { controller.pause().resume() }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        controller.pause().resume()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Rate Daily Picture Quotes", shadowOf(dialog).title)
        listOf(AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE).forEach {
            val button = dialog.getButton(it)
            // Each button's text color must reach a contrast ratio of at least 4.5 against white.
            assertTrue("${button.text} readable", ColorUtils.calculateContrast(button.currentTextColor, Color.WHITE) >= 4.5)
        }
    }
}
