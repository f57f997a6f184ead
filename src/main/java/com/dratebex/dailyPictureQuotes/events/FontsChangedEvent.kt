package com.dratebex.dailyPictureQuotes.events

/**
 * imAddToData is a var, so a receiver can change the flag.
 */
class FontsChangedEvent(addToData:Boolean) {
    var imAddToData = addToData
}
