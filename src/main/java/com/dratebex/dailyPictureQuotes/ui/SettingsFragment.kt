/*
 * Settings screen fragment that inflates its layout, paints the window background and wires its
 * buttons and two radio groups to the rest of the app. Each radio group is first checked from the
 * value saved in default shared preferences, and only then gets a listener that writes each new
 * choice back. The notification group also rebuilds the notification alarm after saving. The
 * buttons open the topic dialog as a child fragment, hand purchase actions to the hosting
 * MainActivity, or open store pages.
 */
package com.dratebex.dailyPictureQuotes.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import com.dratebex.dailyPictureQuotes.R
import com.dratebex.dailyPictureQuotes.extensions.createNotificationAlarm
import android.support.v7.app.AppCompatActivity
import com.dratebex.dailyPictureQuotes.extensions.gotoUrl
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.onCheckedChange
import org.jetbrains.anko.onClick
import org.jetbrains.anko.support.v4.act
import org.jetbrains.anko.support.v4.ctx
import org.jetbrains.anko.support.v4.defaultSharedPreferences
import org.jetbrains.anko.support.v4.find

class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A plain Fragment supplies no view here, so the layout is inflated as the fallback.
        var contentView = super.onCreateView(inflater, container, savedInstanceState)
        if (contentView == null) {
            contentView = inflater!!.inflate(R.layout.fragment_settings, container, false)
        }

        // Keeps this fragment instance across configuration changes instead of recreating it.
        retainInstance = true

        setHasOptionsMenu(true)

        return contentView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view!!.backgroundColor = ContextCompat.getColor(ctx, R.color.window_background)

        // These setup calls use find, so they must run after the view exists, which is why they
        // sit here rather than in onCreateView.
        initNotification()
        initLastTab()
        // The dialog is shown through childFragmentManager, so it belongs to this fragment, with
        // the hide-later flag set in its arguments.
        find<Button>(R.id.categoryBtn).onClick {
            TopicDialogFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(TopicDialogFragment.ARG_HIDE_LATER, true)
                }
            }.show(childFragmentManager, TopicDialogFragment.TAG)
        }

        // The cast requires the host activity to be MainActivity and throws otherwise.
        find<Button>(R.id.removeAdsBtn).onClick {
            (act as MainActivity).removeAds()
        }

        find<Button>(R.id.restoreInAppBtn).onClick {
            (act as MainActivity).restoreInAppClicked()
        }

        find<Button>(R.id.smsquoteBtn).onClick {
            (act as AppCompatActivity).gotoUrl("https://play.google.com/store/apps/details?id=com.example.smsquote")
        }

        find<Button>(R.id.kowtsBtn).onClick {
            (act as AppCompatActivity).gotoUrl("https://play.google.com/store/apps/details?id=com.example.dailyPictureQuotes")
        }

    }

    fun initNotification() {
        val notiRadioGroup = find<RadioGroup>(R.id.notiRadioGroup)

        val everyDayRad = find<RadioButton>(R.id.everyDayRad)
        val every3DaysRad = find<RadioButton>(R.id.every3DaysRad)
        val everyWeekRad = find<RadioButton>(R.id.everyWeekRad)
        val notiOffRad = find<RadioButton>(R.id.nofiOffRad)

        // With nothing stored this falls back to every three days, and a stored value outside the
        // four constants leaves no button checked.
        val notificationVal = defaultSharedPreferences.getString(PREF_NOTIFICATION, NOTI_EVERY3DAYS)
        when (notificationVal) {
            NOTI_EVERYDAY -> {
                everyDayRad.isChecked = true
            }
            NOTI_EVERY3DAYS -> {
                every3DaysRad.isChecked = true
            }
            NOTI_EVERYWEEK -> {
                everyWeekRad.isChecked = true
            }
            NOTI_OFF -> {
                notiOffRad.isChecked = true
            }
        }

        // The listener is attached after the saved choice is restored, so the initial check
        // neither writes preferences nor reschedules the alarm.
        notiRadioGroup.onCheckedChange { radioGroup, radId ->

            var newNotiVal = ""
            // An id outside these four keeps the empty initial string, which is then stored.
            when (radId) {
                R.id.everyDayRad -> {
                    newNotiVal = NOTI_EVERYDAY
                }

                R.id.every3DaysRad -> {
                    newNotiVal = NOTI_EVERY3DAYS
                }

                R.id.everyWeekRad -> {
                    newNotiVal = NOTI_EVERYWEEK
                }

                R.id.nofiOffRad -> {
                    newNotiVal = NOTI_OFF
                }
            }

            // The new value is saved before the alarm is rebuilt on the next line.
            defaultSharedPreferences.edit().putString(PREF_NOTIFICATION, newNotiVal).apply()

            ctx.createNotificationAlarm()

        }
    }

    fun initLastTab() {
        val labTab = find<RadioGroup>(R.id.labTab)

        val labTabYes = find<RadioButton>(R.id.labTabYes)
        val labTabNo = find<RadioButton>(R.id.labTabNo)

        // Defaults to the yes option when nothing is stored.
        val lastTabVal = defaultSharedPreferences.getString(PREF_LAST_TAB, LAST_TAB_YES)
        when (lastTabVal) {
            LAST_TAB_YES -> {
                labTabYes.isChecked = true
            }
            LAST_TAB_NO -> {
                labTabNo.isChecked = true
            }
        }

        // As with notifications, attaching the listener after the restore keeps the initial check
        // from being written back.
        labTab.onCheckedChange { radioGroup, radId ->
            var newLastTabVal = ""
            when (radId) {
                R.id.labTabYes -> {
                    newLastTabVal = LAST_TAB_YES
                }

                R.id.labTabNo -> {
                    newLastTabVal = LAST_TAB_NO
                }
            }

            defaultSharedPreferences.edit().putString(PREF_LAST_TAB, newLastTabVal).apply()
        }
    }

    /**
     * These strings are persisted as preference keys and values, so renaming one leaves previously
     * saved values unmatched by the when branches above.
     */
    companion object {
        val PREF_LANG_ENGLISH = "pref_lang_english"
        val PREF_LANG_TAGALOG = "pref_lang_tagalog"
        val PREF_NOTIFICATION = "pref_notification"
        val PREF_LAST_TAB = "pref_last_tab"

        val LAST_TAB_YES = "last_tab_yes"
        val LAST_TAB_NO = "last_tab_no"

        val NOTI_EVERYDAY = "every_day"
        val NOTI_EVERY3DAYS = "every_3days"
        val NOTI_EVERYWEEK = "every_week"
        val NOTI_OFF = "every_off"
    }
}
