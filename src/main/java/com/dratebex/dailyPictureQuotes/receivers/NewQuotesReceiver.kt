/*
 * Handles two kinds of broadcast. On boot completion it re-arms the notification alarm through
 * createNotificationAlarm. On any other intent, such as the alarm itself firing, it posts an
 * auto-cancelling notification. Tapping that notification opens MainActivity with the
 * EXTRA_FROM_NOTIFICATION flag set.
 */
package com.dratebex.dailyPictureQuotes.receivers

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.extensions.createNotificationAlarm
import com.dratebex.dailyPictureQuotes.ui.MainActivity
import org.jetbrains.anko.notificationManager

class NewQuotesReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent!!.action == Intent.ACTION_BOOT_COMPLETED) {
            Log.d("almond","dailyPictureQuotes restart")
            context!!.createNotificationAlarm()
        }else{
            val clickNotificationIntent = Intent(context,MainActivity::class.java)
            clickNotificationIntent.putExtra(MainActivity.EXTRA_FROM_NOTIFICATION, true)
            // Request code 0 with FLAG_ONE_SHOT means this PendingIntent can be sent only once.
            val resultPendingIntent = PendingIntent.getActivity(context,0,
                    clickNotificationIntent, PendingIntent.FLAG_ONE_SHOT)


            val mBuilder = NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle("New Daily Quotes")
                    .setContentIntent(resultPendingIntent)
                    .setDefaults(0)
                    .setStyle(NotificationCompat.BigTextStyle().bigText("There are new quotes to check out"))
                    .setAutoCancel(true)

            // The fixed id 10 makes a new post replace any earlier notification still shown
            // instead of stacking.
            context!!.notificationManager.notify(10, mBuilder.build())
        }
    }
}
