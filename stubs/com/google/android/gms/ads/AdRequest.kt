// Stand-in for Google Mobile Ads (not served by any registry): only the members this app calls; no ad is fetched or shown.
package com.google.android.gms.ads

class AdRequest internal constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
