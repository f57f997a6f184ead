/*
 * Wrapper pairing an id, defaulting to "1", with a QuoteImage array, empty by default.
 */
package com.dratebex.dailyPictureQuotes.adapter

class QuoteImageJsonResult {
    val id: String = "1"
    val result: Array<QuoteImage> = arrayOf()
}
