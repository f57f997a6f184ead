// Stand-in for Firebase Analytics (not served by any registry): only the members this app calls; events are recorded and logged, nothing is sent.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.Collections

/**
 * One shared instance that keeps every logged event, in order, in [events].
 */
class FirebaseAnalytics private constructor() {

    val events: MutableList<Pair<String, Bundle?>> = Collections.synchronizedList(mutableListOf<Pair<String, Bundle?>>())

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
        Log.i(TAG, "logEvent $name $params")
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val CONTENT_TYPE = "content_type"
        const val SEARCH_TERM = "search_term"
    }

    object Event {
        const val SELECT_CONTENT = "select_content"
        const val SHARE = "share"
        const val VIEW_SEARCH_RESULTS = "view_search_results"
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"

        private val instance: FirebaseAnalytics by lazy { FirebaseAnalytics() }

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
