/*
 * Names the Favorite table and its columns; rep holds each SQL identifier.
 */
package com.dratebex.dailyPictureQuotes.database

enum class FavoriteTable(val rep: String) {
    NAME("Favorite"),
    FIELD_ID("_id"),
    QUOTE_ID("quote_id"),
    TEXT_QUOTE("text_quote"),
    IMAGE_URL("image_url"),
    CREATED("created")
}
