// Stand-in for Anko (not served by any registry): only the members this app calls, doing the real work.
package org.jetbrains.anko.support.v4

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View

/**
 * The hosting activity; null before attach or after detach, which fails here.
 */
val Fragment.ctx: Context
    get() = activity

val Fragment.act: FragmentActivity
    get() = activity

/**
 * The view with [id] inside this fragment's view, cast to [T]. Throws when the fragment has no
 * view yet, or the view is missing or of another type.
 */
inline fun <reified T : View> Fragment.find(id: Int): T = view!!.findViewById<View>(id) as T

@Suppress("DEPRECATION")
val Fragment.defaultSharedPreferences: SharedPreferences
    get() = PreferenceManager.getDefaultSharedPreferences(activity)
