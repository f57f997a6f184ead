/*
 * Holds one background category entry; every property has a default, so a no-argument constructor
 * exists.
 */
package com.dratebex.dailyPictureQuotes.design.adapter

data class BackgroundCategoryItem(
        val id: String = "",
        val cursor: String? = "",
        val name: String? = "",
        val image: String? = "",
        val is_free: String? = "",
        val is_new: Boolean? = false
)
