package com.dratebex.dailyPictureQuotes

import android.app.AlarmManager
import android.content.Context
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import com.dratebex.dailyPictureQuotes.ui.MainActivity
import com.dratebex.dailyPictureQuotes.ui.QuoteWithTabsFragment
import com.dratebex.dailyPictureQuotes.ui.TopicDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    lateinit var app: DailyImageApplication

    @Before
    fun setUp() {
        app = useQuoteServer()
    }

    @Test
    fun startShowsQuotesTabTopicDialogAndSchedulesTheAlarm() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(activity.supportActionBar)
        assertEquals(3, (activity.findViewById(R.id.bottom_navigation) as BottomNavigationView).menu.size())
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("QuoteWithTabsFragment") as QuoteWithTabsFragment)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(TopicDialogFragment.TAG))
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_DAY * 3, alarm.interval)
        waitUntil("quotes in the Recent tab") {
            (activity.findViewById(R.id.recycler_view) as RecyclerView).adapter.itemCount > 0
        }
    }
}
