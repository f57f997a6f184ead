/*
 * Holds an id and a URL, both fixed at construction.
 */
package com.dratebex.dailyPictureQuotes.events

class DownloadEvent(id : String, url : String) {
    val mUrl = url
    val mId: String = id
}
