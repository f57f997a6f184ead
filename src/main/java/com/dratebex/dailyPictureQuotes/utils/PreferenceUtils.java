/*
 * Wraps the app's default shared preferences to read language flags, the item mode and an
 * interstitial ad counter. getInstance creates one instance on first call and returns it after
 * that. Writes go through one editor that is created lazily and reused.
 */
package com.dratebex.dailyPictureQuotes.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.minidev.json.JSONArray;

public class PreferenceUtils {
    public static final String PREF_ITEM_MODE = "pref_item_mode";
    public static final String ITEM_MODE_SELECT_TEXT = "item_mode_select_text";
    public static final String ITEM_MODE_BUILDER = "item_mode_builder";
    public static final String PREF_ADS_COUNTER = "pref_ads_counter";
    public static final String PREF_USER_NAME = "pref_user_name";
    public static final String PREF_USER_NICKNAME = "pref_user_nickname";
    public static final String PREF_USER_THUMBNAIL = "pref_user_thumbnail";
    private static final String PREF_LANG_TAGALOG = "pref_lang_tagalog";
    private static final String PREF_LANG_ENGLISH = "pref_lang_english";
    /**
     * Every constructor call sets this, so the most recently built instance is the one getInstance
     * returns.
     */
    private static PreferenceUtils sPreferenceUtils;

    private final Context mContext;
    private final SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    public PreferenceUtils(Context context) {
        mContext = context;
        // Uses the application context, so the default preferences are the same whichever context
        // is passed in.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        sPreferenceUtils = this;
    }

    /**
     * Once an instance exists, the context argument is ignored.
     */
    public static PreferenceUtils getInstance(Context context) {
        if (sPreferenceUtils == null)
            sPreferenceUtils = new PreferenceUtils(context);
        return sPreferenceUtils;
    }

    public SharedPreferences.Editor getEditor() {
        // Made on first use and kept, so all writes share one editor.
        if (mEditor == null) mEditor = mSharedPreferences.edit();
        return mEditor;
    }

    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    public boolean isEnglishLanguageEnabled() {
        return mSharedPreferences.getBoolean(PREF_LANG_ENGLISH, true);
    }

    public boolean isTagalogLanguageEnabled() {
        return mSharedPreferences.getBoolean(PREF_LANG_TAGALOG, false);
    }

    /**
     * Returns true once every ten counts: a stored count of 9 gives 9 % 10 = 9, which equals mod -
     * 1, so true; a count of 10 gives 0, so false.
     */
    public boolean showInterstitialAd() {
        int mod = 10;
        int val = mSharedPreferences.getInt(PREF_ADS_COUNTER, 0) % mod;
        return val == mod - 1;
    }

    public void addInterstitialAdCounter() {
        SharedPreferences.Editor editor = getEditor();
        // Reads the stored count (0 if unset), writes it plus one, and apply saves it
        // asynchronously.
        editor.putInt(PREF_ADS_COUNTER, mSharedPreferences.getInt(PREF_ADS_COUNTER, 0) + 1);
        editor.apply();
    }

    public String getItemMode() {
        return mSharedPreferences.getString(PREF_ITEM_MODE, ITEM_MODE_BUILDER);
    }

    /**
     * With nothing stored, English defaults to on and Tagalog to off, so the result is just en_US.
     * The array is empty if both flags are false.
     */
    public JSONArray getLanguageParam() {
        JSONArray array = new JSONArray();
        if(isEnglishLanguageEnabled()) array.add("en_US");
        if(isTagalogLanguageEnabled()) array.add("tl");

        return array;
    }
}
