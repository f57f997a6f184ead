/*
 * Topic record whose canDelete and enable flags are integers, defaulting to 0 and 1.
 */
package com.dratebex.dailyPictureQuotes.adapter

data class Topic(
    val id: String = "",
    val name: String = "",
    val value: String = "",
    val canDelete: Int = 0,
    val enable: Int = 1
)
