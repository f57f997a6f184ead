/*
 * Extension helpers resolve theme attributes into raw values, pixel sizes and colors. The Context
 * versions do the work, and the AnkoContext, View and Fragment versions pass their own context or
 * activity on to them. The file also holds one shared Otto bus, casts to the application class,
 * and schedules a repeating alarm whose interval comes from the notification preference.
 */
package com.dratebex.dailyPictureQuotes.extensions

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.annotation.AttrRes
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.View

import com.dratebex.dailyPictureQuotes.DailyImageApplication
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.receivers.NewQuotesReceiver
import com.dratebex.dailyPictureQuotes.ui.SettingsFragment
import com.squareup.otto.Bus
import com.squareup.otto.ThreadEnforcer

import java.util.Calendar

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alarmManager
import org.jetbrains.anko.ctx
import org.jetbrains.anko.defaultSharedPreferences
import org.jetbrains.anko.support.v4.act

fun Context.attr(@AttrRes attribute: Int): TypedValue {
    val typedValue = TypedValue()
    // Passing true follows attribute references, so the returned TypedValue holds the final
    // resolved value.
    ctx.theme.resolveAttribute(attribute, typedValue, true)
    return typedValue
}
fun Context.dimenAttr(@AttrRes attribute: Int): Int {
    // Converts the packed dimension into whole pixels for the current screen, for example 16dp at
    // density 2.0 gives 32 px.
    return TypedValue.complexToDimensionPixelSize(attr(attribute).data, resources.displayMetrics)
}
fun Context.colorAttr(@AttrRes attribute: Int): Int {
    // API 23 and later use the theme-aware overload. Both branches read resourceId, so the
    // attribute must reference a color resource.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        return resources
                .getColor(attr(attribute).resourceId, ctx.theme)
    }
    else
    {
        return resources.getColor(attr(attribute).resourceId)
    }
}
fun AnkoContext<*>.dimenAttr(@AttrRes attribute: Int): Int {
    return ctx.dimenAttr(attribute)
}

fun AnkoContext<*>.colorAttr(@AttrRes attribute: Int): Int {
    return ctx.colorAttr(attribute)
}

fun AnkoContext<*>.attribute(@AttrRes attribute: Int): TypedValue {
    return ctx.attr(attribute)
}

fun View.dimenAttr(@AttrRes attribute: Int): Int{
    return context.dimenAttr(attribute)
}
fun View.colorAttr(@AttrRes attribute: Int): Int{
    return context.colorAttr(attribute)
}
fun View.attr(@AttrRes attribute: Int): TypedValue {
    return context.attr(attribute)
}

fun Fragment.dimenAttr(@AttrRes attribute: Int): Int {
    // The Fragment variants use the host activity, so they are only usable while the fragment is
    // attached.
    return activity.dimenAttr(attribute)
}

fun Fragment.colorAttr(@AttrRes attribute: Int): Int {
    return activity.colorAttr(attribute)
}

fun Fragment.attr(@AttrRes attribute: Int): TypedValue{
    return activity.attr(attribute)
}
val defaultStyleId = R.style.AppTheme


/**
 * A single bus serves every Context, and ThreadEnforcer.MAIN makes Otto reject calls made off the
 * main thread.
 */
val ottoBus = Bus(ThreadEnforcer.MAIN)
/**
 * Get a handle to the Otto Bus
 *
 * @return the bus
 */
val Context.bus: Bus
    get() = ottoBus

/**
 * The cast throws ClassCastException unless the application object is a DailyImageApplication.
 */
val Context.myApp: DailyImageApplication
    get() = applicationContext as DailyImageApplication
val Fragment.myApp: DailyImageApplication
    get() = act.applicationContext as DailyImageApplication



fun Context.createNotificationAlarm(){

    // First run at 8:00, moved to the next day if that time has already passed
    val alarmCreationTime = Calendar.getInstance()
    val alarmStartTime = Calendar.getInstance()
    alarmStartTime.set(Calendar.HOUR_OF_DAY, 8)
    alarmStartTime.set(Calendar.MINUTE, 0)
    alarmStartTime.clear(Calendar.SECOND)
    alarmStartTime.clear(Calendar.MILLISECOND)

    // Called at 9:15, the start moves to 8:00 tomorrow. Called at 7:30, it stays at 8:00 today.
    if(alarmCreationTime.after(alarmStartTime))
        alarmStartTime.add(Calendar.DATE, 1)

    // The fixed request code and intent find the same PendingIntent each time, so cancel clears
    // any earlier schedule before a new one is set.
    val pendingIntent = PendingIntent.getBroadcast(this, 99999,Intent(this, NewQuotesReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
    alarmManager.cancel(pendingIntent)
    // An unset preference defaults to every three days. Any unmatched value leaves the alarm
    // cancelled.
    val notificationVal = defaultSharedPreferences.getString(SettingsFragment.PREF_NOTIFICATION, SettingsFragment.NOTI_EVERY3DAYS)
    if(notificationVal == SettingsFragment.NOTI_EVERYDAY)
        // Intervals are one, three or seven days.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent)
    else if(notificationVal == SettingsFragment.NOTI_EVERY3DAYS)
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.timeInMillis, AlarmManager.INTERVAL_DAY * 3, pendingIntent)
    else if(notificationVal == SettingsFragment.NOTI_EVERYWEEK)
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.timeInMillis, AlarmManager.INTERVAL_DAY * 7, pendingIntent)


}
