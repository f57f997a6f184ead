/*
 * Lets any Context reach the shared DailyQuoteOpenHelper through its application context.
 */
package com.dratebex.dailyPictureQuotes.database

import android.content.Context

fun Context.getDailyQuoteDatabase(): DailyQuoteOpenHelper = DailyQuoteOpenHelper.getInstance(applicationContext)
