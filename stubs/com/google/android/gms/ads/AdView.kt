// Stand-in for Google Mobile Ads (not served by any registry): only the members this app calls; no ad is fetched or shown.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * A plain, empty view, so layouts can hold it. loadAd only remembers the request.
 */
open class AdView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var lastRequest: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        lastRequest = request
    }
}
