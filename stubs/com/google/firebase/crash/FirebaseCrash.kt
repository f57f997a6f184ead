// Stand-in for Firebase Crash Reporting (not served by any registry): only the members this app calls; reports are logged, nothing is sent.
package com.google.firebase.crash

import android.util.Log

object FirebaseCrash {
    private const val TAG = "FirebaseCrash"

    @JvmStatic
    fun report(t: Throwable) {
        Log.e(TAG, "report", t)
    }
}
