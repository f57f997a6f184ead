// Stand-in for Google Mobile Ads (not served by any registry): only the members this app calls; no ad is fetched or shown.
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

/**
 * loadAd marks the ad loaded at once and tells the listener; show() closes it at once: the ad is
 * no longer loaded and the listener's onAdClosed runs.
 */
class InterstitialAd(val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    var isLoaded: Boolean = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = true
        adListener?.onAdLoaded()
    }

    fun show() {
        if (!isLoaded) {
            Log.w(TAG, "show() before the ad was loaded; ignored")
            return
        }
        isLoaded = false
        adListener?.onAdClosed()
    }

    private companion object {
        const val TAG = "InterstitialAd"
    }
}
