package com.dratebex.dailyPictureQuotes.adapter

/**
 * One row of the Favorite table, in the order FavoriteFragment reads it: the row id, then the
 * quote's id, text and image url.
 */
data class Favorite(val id: String = "", val quote_id: String = "", val text_quote: String = "", val url: String = "")
