package com.dratebex.dailyPictureQuotes.design.adapter

/**
 * A background image from the server; every field has a default, so Gson can build it.
 */
data class BackgroundImageItem(
        val id: String = "",
        val name: String? = "",
        val thumb: String? = "",
        val url: String? = "",
        val cursor: String? = "",
        val is_free: String? = "",
        val is_new: Boolean? = false
)
