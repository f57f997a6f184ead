/*
 * Holds a parsed favorites response: an id and an array of Favorite, empty by default.
 */
package com.dratebex.dailyPictureQuotes.adapter

class FavoriteJsonResult {
    val id: String = "1"
    val result: Array<Favorite> = arrayOf()
}
