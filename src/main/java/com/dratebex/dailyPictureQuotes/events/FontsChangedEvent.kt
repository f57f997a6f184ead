package com.dratebex.dailyPictureQuotes.events

/**
 * mAddToData is a var, so a receiver can change the flag.
 */
class FontsChangedEvent(addToData:Boolean) {
    var mAddToData = addToData
}
