/*
 * Shape of a JSON-RPC response whose result lists fonts.
 */
package com.dratebex.dailyPictureQuotes.design.adapter

class FontItemJsonResult {
    val id = "1"
    val result = arrayOf<FontItem>()
}
