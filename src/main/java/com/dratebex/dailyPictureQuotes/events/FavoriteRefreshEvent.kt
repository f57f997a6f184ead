/*
 * Declares a field-less class, so only its type identifies it.
 */
package com.dratebex.dailyPictureQuotes.events

class FavoriteRefreshEvent
