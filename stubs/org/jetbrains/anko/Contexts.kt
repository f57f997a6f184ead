// Stand-in for Anko (not served by any registry): only the members this app calls, doing the real work.
package org.jetbrains.anko

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.view.View
import android.widget.Toast

/**
 * Something that carries a Context; the app only adds extension functions to it.
 */
interface AnkoContext<out T> {
    val ctx: Context
}

val Context.ctx: Context
    get() = this

val Activity.act: Activity
    get() = this

/**
 * The hosting activity of a platform fragment; null before attach, which fails here.
 */
@Suppress("DEPRECATION")
val android.app.Fragment.act: Activity
    get() = activity

/**
 * The view with [id], cast to [T]. Throws when it is missing or of another type.
 */
inline fun <reified T : View> Activity.find(id: Int): T = findViewById<View>(id) as T

inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T

fun Context.toast(message: CharSequence): Toast {
    val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
    toast.show()
    return toast
}

@Suppress("DEPRECATION")
val Context.defaultSharedPreferences: SharedPreferences
    get() = PreferenceManager.getDefaultSharedPreferences(this)

/**
 * Density-independent pixels to whole pixels, e.g. 32 at density 2.0 gives 64.
 */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

val Context.alarmManager: AlarmManager
    get() = getSystemService(Context.ALARM_SERVICE) as AlarmManager

/**
 * Runs [f] on the main thread: at once when already there, otherwise posted.
 */
fun Activity.onUiThread(f: () -> Unit) {
    runOnUiThread { f() }
}
