/*
 * Names the Font table and its columns; rep holds the exact SQL identifier used.
 */
package com.dratebex.dailyPictureQuotes.database

enum class FontTable(val rep: String){
    NAME("Font"),
    FIELD_ID("_id"),
    FONT_ID("font_id"),
    FONT_NAME("font_name"),
    DESCRIPTION("description"),
    PATH("path"),
    LICENSE("license"),
    PREVIEW("preview")
}
