package com.dratebex.dailyPictureQuotes.design.adapter

/**
 * A font from the server or from the downloaded-fonts table. The paths are URLs for a server
 * item and local files for a downloaded one. Every field has a default, so Gson can build it.
 */
data class FontItem(
        val font_id: String? = "",
        val name: String = "",
        val font_path: String? = "",
        val preview_path: String? = "",
        val license_path: String? = "",
        val description: String? = "",
        val size: String? = "",
        val is_new: Boolean? = false,
        val cursor: String? = ""
)
