/*
 * Hosts the app's main screen: a toolbar, a bottom bar that swaps the quotes, favorites and
 * settings fragments, a banner ad, and a single in-app purchase that removes ads. onCreate sets
 * everything up in order. It sets the layout and bottom bar, registers on the event bus, loads
 * ads, logs the open, starts billing, schedules the notification alarm and shows the topic dialog.
 * From registration until onDestroy, bus events arrive here. They trigger downloads, shares and
 * refreshes of the quotes fragment, and the downloads and shares are logged to Firebase Analytics.
 * The billing processor lives from initBilling to onDestroy, and every purchase path goes through
 * it.
 */
package com.dratebex.dailyPictureQuotes.ui

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.dratebex.dailyPictureQuotes.DailyImageApplication
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.events.DownloadEvent
import com.dratebex.dailyPictureQuotes.events.FavoriteRefreshEvent
import com.dratebex.dailyPictureQuotes.events.ReplaceTabRefreshEvent
import com.dratebex.dailyPictureQuotes.events.ShareEvent
import com.dratebex.dailyPictureQuotes.extensions.bus
import com.dratebex.dailyPictureQuotes.extensions.createNotificationAlarm
import com.dratebex.dailyPictureQuotes.extensions.downloadImage
import com.dratebex.dailyPictureQuotes.extensions.shareImage
import com.squareup.otto.Subscribe
import lib.monmonja.library.extensions.IN_APP_UNLOCKED_ALL
import lib.monmonja.library.extensions.PREF_UNLOCKED_ALL
import lib.monmonja.library.extensions.firebaseAnalytics
import lib.monmonja.library.extensions.goToFragment
import lib.monmonja.library.extensions.inAppRemoveAds
import lib.monmonja.library.extensions.rateAppDialog
import lib.monmonja.library.extensions.setupAds
import lib.monmonja.library.extensions.setupSearch
import org.jetbrains.anko.alert
import org.jetbrains.anko.ctx
import org.jetbrains.anko.defaultSharedPreferences
import org.jetbrains.anko.onUiThread
import org.jetbrains.anko.toast

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Only the presence of this key is checked in onCreate and its value is never read, so any
         * launch intent carrying it is counted as a notification open.
         */
        val EXTRA_FROM_NOTIFICATION = "extra_from_notification";
    }

    /**
     * Assigned in initBilling during onCreate. removeAds, restoreInAppClicked, restoreInApp,
     * onActivityResult and onDestroy all read it, so none of them may run before initBilling has.
     */
    lateinit var bp: BillingProcessor

    /**
     * Resolved on first use, which is setSupportActionBar after setContentView. Reading it before
     * the layout is set finds no view, and the cast to a non-null Toolbar then fails.
     */
    val mToolbar: Toolbar by lazy { findViewById(R.id.toolbar) as Toolbar;  }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(mToolbar)
        setupBottomBar(savedInstanceState)

        ctx.bus.register(this)

        val adView = findViewById(R.id.ad_view) as AdView
        setupAds(creator = this, adView = adView)

        firebaseAnalytics.logEvent("app_open", null);

        // Logged in addition to app_open, so a launch from a notification counts under both
        // events.
        if(intent.hasExtra(EXTRA_FROM_NOTIFICATION)){
            firebaseAnalytics.logEvent("open_from_notification", null);
        }

        initBilling()

        createNotificationAlarm()

        showTopicDialog()
    }

    /**
     * Only presence of the key is tested and it is written right after show, so the dialog appears
     * on the first onCreate with the key absent and never again, even if the user dismisses it
     * unanswered.
     */
    fun showTopicDialog() {
        if(!defaultSharedPreferences.contains(DailyImageApplication.PREF_TOPIC_DIALOG_INITIAL)){
            val dialog = TopicDialogFragment()
            dialog.show(supportFragmentManager, TopicDialogFragment.TAG)
            defaultSharedPreferences.edit().putBoolean(DailyImageApplication.PREF_TOPIC_DIALOG_INITIAL, true).apply()
        }
    }

    /**
     * The check uses the stored preference, not the billing processor. When the key is missing,
     * the purchase flow starts, and its outcome comes back through onActivityResult and then
     * onProductPurchased.
     */
    fun removeAds(){
        if(defaultSharedPreferences.contains(PREF_UNLOCKED_ALL)){
            alert("You already had purchase this", "Unlocked").show()
        }else{
            bp.purchase(this, IN_APP_UNLOCKED_ALL)
        }
    }

    /**
     * Reloads owned purchases before checking, and passes true so a thank-you toast appears when
     * the item is found. Nothing is shown when nothing was restored.
     */
    fun restoreInAppClicked() {
        bp.loadOwnedPurchasesFromGoogle()
        restoreInApp(true)
    }

    fun initBilling() {
        val billingKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY"
        bp = BillingProcessor(this, billingKey, object: BillingProcessor.IBillingHandler{
            override fun onBillingInitialized() {

            }

            override fun onProductPurchased(productId: String?, details: TransactionDetails?) {
                // Only this product id removes ads; any other purchased id is ignored here.
                if(productId == IN_APP_UNLOCKED_ALL){
                    inAppRemoveAds()
                }
            }

            override fun onBillingError(errorCode: Int, error: Throwable?) {

            }

            override fun onPurchaseHistoryRestored() {
                // Called with the default false, so a restore that the library reports stays
                // silent.
                restoreInApp()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The processor returns true for results of its own purchase requests; only other results
        // reach super.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    override fun onDestroy() {
        // Off the bus, or a closed MainActivity would go on handling downloads and shares.
        ctx.bus.unregister(this)
        // Released after leaving the bus and before super, so no event handler runs against a
        // released processor.
        bp.release()
        super.onDestroy()
    }


    /**
     * Ads are removed whenever the item is owned; showToast only controls the toast, and only a
     * successful restore produces one.
     */
    fun restoreInApp(showToast: Boolean = false) {
        var hasRestored = false;
        if(bp.isPurchased(IN_APP_UNLOCKED_ALL)){
            hasRestored = true
            inAppRemoveAds()
        }

        if(showToast){
            if(hasRestored){
                toast("Purchased items has been restored. Thank you")
            }
        }
    }

    fun setupBottomBar(savedInstanceState: Bundle?) {
        val bottomNavigationView = findViewById(R.id.bottom_navigation) as BottomNavigationView
        // Each tap builds a new fragment instance, so tapping the current tab again replaces its
        // screen with a fresh one.
        bottomNavigationView.setOnNavigationItemSelectedListener(BottomNavigationView.OnNavigationItemSelectedListener setOnNavigationItemSelectedListener@ { item: MenuItem ->
            when (item.itemId) {
                R.id.action_quotes -> goToFragment(supportFragmentManager, QuoteWithTabsFragment(), false)
                R.id.action_favorites -> goToFragment(supportFragmentManager, FavoriteFragment(), false)
                R.id.action_settings -> goToFragment(supportFragmentManager, SettingsFragment(), false)
            }

            // True marks the tapped item selected, so the bar follows the screen shown.
            return@setOnNavigationItemSelectedListener true
        })

        // Runs on every onCreate, including recreation, so the quotes screen is always the
        // starting screen.
        goToFragment(supportFragmentManager, QuoteWithTabsFragment(), false)
    }

    override fun onBackPressed() {
        // Fragments are looked up by their simple class name used as the tag.
        val settingsFragment = supportFragmentManager.findFragmentByTag(SettingsFragment::class.java.simpleName)
        val favoriteFragment = supportFragmentManager.findFragmentByTag(FavoriteFragment::class.java.simpleName)

        // Example: on the quotes screen neither lookup finds a fragment, so back closes the
        // activity; on favorites or settings, default back handling runs instead.
        if(settingsFragment != null || favoriteFragment != null){
            super.onBackPressed()
        }else{
            finish()
        }
    }

    /**
     * Starts the download and then logs SELECT_CONTENT with the event's id and content type
     * "image".
     */
    @Subscribe fun downloadEvent(event: DownloadEvent){
        downloadImage(event.mUrl)

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, event.mId)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image")
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    @Subscribe fun shareEvent(event: ShareEvent){
        // Same logging as downloads, but under the SHARE event.
        shareImage(event.mUrl)

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, event.mId)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image")
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle)
    }

    @Subscribe fun favoriteRefreshEvent(event: FavoriteRefreshEvent){
        // When no fragment has this tag, the refresh is skipped.
        val quoteWithTabsFragment = supportFragmentManager.findFragmentByTag("QuoteWithTabsFragment")
        if(quoteWithTabsFragment != null){
            (quoteWithTabsFragment as QuoteWithTabsFragment).refreshFavoriteIds()
        }
    }

    @Subscribe fun replaceTabRefreshEvent(event: ReplaceTabRefreshEvent){
        // The lookup and adapter refresh run on the main thread, so this event is handled even
        // when it is posted from another thread.
        onUiThread {
            val quoteWithTabsFragment = supportFragmentManager.findFragmentByTag("QuoteWithTabsFragment")
            if(quoteWithTabsFragment != null){
                (quoteWithTabsFragment as QuoteWithTabsFragment).refreshAdapter()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        // Returning true makes the inflated menu show.
        setupSearch(menu, SearchResultActivity())
        return true
    }

    override fun onResume() {
        super.onResume()

        // Called on every resume; whether the dialog actually appears is decided inside
        // rateAppDialog.
        rateAppDialog(this, "Rate Daily Picture Quotes", "Enjoying the app so far? Please help us by rating it on the app store. Thanks in advance", "https://play.google.com/store/apps/details?id=com.dratebex.dailyPictureQuotes", 20)
    }
}
