/*
 * Carries one quote image's six string fields and lets Android pass it between components as a
 * Parcelable.
 */
package com.dratebex.dailyPictureQuotes.adapter

import android.os.Parcel
import android.os.Parcelable

data class QuoteImage(val id: String = "", val name: String = "", val text_quote: String = "", val url: String = "", val created: String = "", val cursor: String = "") : Parcelable {
    /**
     * Reads the strings in exactly the order writeToParcel writes them; changing one order without
     * the other would put values into the wrong fields.
     */
    constructor(source: Parcel) : this(source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readString())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // When dest is null, nothing is written at all.
        dest?.writeString(id)
        dest?.writeString(name)
        dest?.writeString(text_quote)
        dest?.writeString(url)
        dest?.writeString(created)
        dest?.writeString(cursor)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<QuoteImage> = object : Parcelable.Creator<QuoteImage> {
            override fun createFromParcel(source: Parcel): QuoteImage = QuoteImage(source)
            override fun newArray(size: Int): Array<QuoteImage?> = arrayOfNulls(size)
        }
    }
}
