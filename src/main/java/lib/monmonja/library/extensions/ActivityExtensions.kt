package lib.monmonja.library.extensions

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.View
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import lib.monmonja.library.R

/** The in-app product that unlocks everything, ad removal included. */
const val IN_APP_UNLOCKED_ALL = "unlocked_all"

/** Set in the default SharedPreferences once everything is unlocked; only its presence counts. */
const val PREF_UNLOCKED_ALL = "pref_unlocked_all"

/** The query handed to the search activity opened by [setupSearch]. */
const val EXTRA_SEARCH_QUERY = "extra_search_query"

private const val PREF_RATE_APP_COUNT = "pref_rate_app_count"
private const val PREF_RATE_APP_DONE = "pref_rate_app_done"

// ---- Ads and the unlock-all purchase ----

/** Hides [adView] once everything is unlocked, otherwise shows it and loads an ad. */
fun setupAds(creator: Context, adView: AdView) {
    if (PreferenceManager.getDefaultSharedPreferences(creator).contains(PREF_UNLOCKED_ALL)) {
        adView.visibility = View.GONE
    } else {
        adView.visibility = View.VISIBLE
        adView.loadAd(AdRequest.Builder().build())
    }
}

/** Records the unlock-all purchase and hides this activity's ad view, if it has one. */
fun Activity.inAppRemoveAds() {
    PreferenceManager.getDefaultSharedPreferences(this).edit()
        .putBoolean(PREF_UNLOCKED_ALL, true)
        .apply()
    findViewById<View>(R.id.ad_view)?.visibility = View.GONE
}

// ---- Rating ----

/**
 * Counts the calls (one per resume); on reaching [count] asks the user to rate the app, unless it
 * was rated or declined for good before. "Later" (or dismissing) starts the count again.
 */
fun rateAppDialog(activity: Activity, title: String, message: String, storeUrl: String, count: Int) {
    val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
    if (prefs.getBoolean(PREF_RATE_APP_DONE, false)) return

    val launches = prefs.getInt(PREF_RATE_APP_COUNT, 0) + 1
    prefs.edit().putInt(PREF_RATE_APP_COUNT, launches).apply()
    if (launches < count || activity.isFinishing) return

    val later = { prefs.edit().putInt(PREF_RATE_APP_COUNT, 0).apply() }
    val done = { prefs.edit().putBoolean(PREF_RATE_APP_DONE, true).apply() }
    AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("Rate") { _, _ ->
            done()
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)))
            } catch (e: ActivityNotFoundException) {
                // No app can open the store link.
            }
        }
        .setNeutralButton("Later") { _, _ -> later() }
        .setNegativeButton("Never") { _, _ -> done() }
        .setOnCancelListener { later() }
        .show()
}

// ---- Search ----

/**
 * Wires the action_search item of [menu]: submitting its SearchView opens [searchActivity]'s class
 * with the query in [EXTRA_SEARCH_QUERY].
 */
fun Activity.setupSearch(menu: Menu, searchActivity: Activity) {
    val item = menu.findItem(R.id.action_search) ?: return
    val searchView = MenuItemCompat.getActionView(item) as? SearchView ?: return
    searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
            searchView.clearFocus()
            MenuItemCompat.collapseActionView(item)
            startActivity(Intent(this@setupSearch, searchActivity.javaClass)
                .putExtra(EXTRA_SEARCH_QUERY, query ?: ""))
            return true
        }

        override fun onQueryTextChange(newText: String?): Boolean = false
    })
}
