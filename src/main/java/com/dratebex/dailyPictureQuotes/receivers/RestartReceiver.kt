/*
 * Re-arms the notification alarm through createNotificationAlarm on every broadcast it receives,
 * without checking the intent's action.
 */
package com.dratebex.dailyPictureQuotes.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.dratebex.dailyPictureQuotes.extensions.createNotificationAlarm

class RestartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("almond","dailyPictureQuotes restart")
        context!!.createNotificationAlarm()

    }
}
