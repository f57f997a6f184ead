package com.dratebex.dailyPictureQuotes

import android.app.Application
import android.os.Environment
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session
import java.io.File
import java.net.URL

/**
 * The application class: holds the JSON-RPC session on the quote server named by the
 * server_url setting, and the keys, product ids and folders the screens share.
 */
class DailyImageApplication : Application() {

    lateinit var mJsonRPC2Session: JSONRPC2Session

    override fun onCreate() {
        super.onCreate()
        mJsonRPC2Session = JSONRPC2Session(URL(getString(R.string.server_url)))
    }

    companion object {
        const val REQUEST_CODE_MAIN_PERMISSIONS = 100
        const val REQUEST_CODE_FONT_DIRECTORY_PERMISSIONS = 101

        const val PREF_TOPIC_DIALOG_INITIAL = "pref_topic_dialog_initial"
        const val PREF_LAST_TAB_OPEN = "pref_last_tab_open"

        const val IN_APP_UNLOCKED_FONTS = "unlocked_fonts"
        const val IN_APP_UNLOCKED_BACKGROUND = "unlocked_background"
        const val IN_APP_UNLOCKED_ALL = lib.monmonja.library.extensions.IN_APP_UNLOCKED_ALL
        const val PREF_UNLOCKED_FONTS = "pref_unlocked_fonts"
        const val PREF_UNLOCKED_BACKGROUND = "pref_unlocked_background"
        const val PREF_UNLOCKED_ALL = lib.monmonja.library.extensions.PREF_UNLOCKED_ALL

        /** Downloaded quotes go here; the folder is made when first asked for. */
        val saveFolder: File
            get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "DailyPictureQuotes").apply { mkdirs() }

        /** Downloaded fonts, one folder per font, inside the save folder. */
        val fontFolder: File
            get() = File(saveFolder, "fonts")
    }
}
