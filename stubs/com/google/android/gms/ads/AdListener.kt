// Stand-in for Google Mobile Ads (not served by any registry): only the members this app calls; no ad is fetched or shown.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdClosed() {}

    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(errorCode: Int) {}
}
