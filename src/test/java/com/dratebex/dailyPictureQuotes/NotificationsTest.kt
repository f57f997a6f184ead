/*
 * Checks the daily-quote notification and the alarm behind it on the app that useQuoteServer
 * prepares before each test and cleanUp tears down after. The first test fires NewQuotesReceiver
 * by hand, then follows the posted notification through its tap intent into MainActivity and the
 * analytics event that opening logs. The second loops over notification settings, sends a boot or
 * restart broadcast for each, and checks the one repeating wake-up alarm left behind, or that
 * there is none.
 */
package com.dratebex.dailyPictureQuotes

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import com.dratebex.dailyPictureQuotes.receivers.NewQuotesReceiver
import com.dratebex.dailyPictureQuotes.receivers.RestartReceiver
import com.dratebex.dailyPictureQuotes.ui.MainActivity
import com.dratebex.dailyPictureQuotes.ui.SettingsFragment
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    lateinit var app: DailyImageApplication

    @Before
    fun setUp() {
        app = useQuoteServer()
    }

    @After
    fun tearDown() = cleanUp()

    @Test
    fun theAlarmsBroadcastPostsNewDailyQuotesWhoseTapOpensMainActivity() {
        // An Intent with no action stands for the alarm's own broadcast; the boot action is
        // exercised in the next test.
        NewQuotesReceiver().onReceive(app, Intent())
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val notification = notifications.getNotification(10)
        assertEquals(1, notifications.allNotifications.size)
        assertEquals("New Daily Quotes", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra(MainActivity.EXTRA_FROM_NOTIFICATION, false))
        // The analytics instance is one shared object whose list keeps events from earlier tests,
        // so only events logged after this count are searched.
        val events = FirebaseAnalytics.getInstance(app).events
        val before = events.size
        startMain(tap)
        assertTrue(events.drop(before).any { it.first == "open_from_notification" })
    }

    @Test
    fun bootAndRestartRescheduleTheAlarmAtEightAsOftenAsTheSettingSays() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val day = AlarmManager.INTERVAL_DAY
        // Each setting is paired with its expected repeat interval: putString with null removes
        // the preference, and that unset case expects three days, while off expects no alarm at
        // all.
        val intervals = listOf(SettingsFragment.NOTI_EVERYDAY to day, null to 3 * day,
                SettingsFragment.NOTI_EVERYWEEK to 7 * day, SettingsFragment.NOTI_OFF to null)
        for ((i, setting) in intervals.withIndex()) {
            val (value, interval) = setting
            prefs.edit().putString(SettingsFragment.PREF_NOTIFICATION, value).commit()
            val start = System.currentTimeMillis()
            // Even rounds send the boot broadcast and odd rounds use RestartReceiver, so boot
            // covers everyday and weekly, and restart covers unset and off.
            if (i % 2 == 0) NewQuotesReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
            else RestartReceiver().onReceive(app, Intent())
            val end = System.currentTimeMillis()
            if (interval == null) {
                assertEquals("no alarm when $value", 0, alarms.scheduledAlarms.size)
                continue
            }
            // single() also requires that rescheduling left no alarm from the previous round
            // beside the new one.
            val alarm = alarms.scheduledAlarms.single()
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
            assertEquals("interval when $value", interval, alarm.interval)
            assertEquals(NewQuotesReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
            // The first 8:00 from now: today's when it is still to come, tomorrow's otherwise.
            val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
            assertEquals(listOf(8, 0, 0, 0), listOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND).map { at.get(it) })
            assertTrue(alarm.triggerAtTime >= start)
            // With the check above, this pins the first 8:00 after the call: run at 9:30,
            // tomorrow's 8:00 passes both, while the day after would fail here because one day
            // back is still after end.
            assertTrue(at.apply { add(Calendar.DATE, -1) }.timeInMillis < end)
        }
    }
}
