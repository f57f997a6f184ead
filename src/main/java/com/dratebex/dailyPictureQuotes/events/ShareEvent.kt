/*
 * Pairs an id and a URL, both read-only after construction.
 */
package com.dratebex.dailyPictureQuotes.events

class ShareEvent(id : String, url : String) {
    val mUrl = url
    val mId: String = id
}
