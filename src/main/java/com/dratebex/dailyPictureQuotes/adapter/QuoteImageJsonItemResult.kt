/*
 * Wrapper pairing an id, defaulting to "1", with a single QuoteImage result.
 */
package com.dratebex.dailyPictureQuotes.adapter

class QuoteImageJsonItemResult {
    val id: String = "1"
    val result: QuoteImage = QuoteImage()
}
