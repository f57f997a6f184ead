// Stand-in for Anko (not served by any registry): only the members this app calls, doing the real work.
package org.jetbrains.anko.custom

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager

/**
 * Builds a view with the parent's context, applies [init], then adds it to the parent. Only a
 * ViewGroup parent is supported.
 */
fun <T : View> ViewManager.ankoView(factory: (Context) -> T, init: T.() -> Unit): T {
    val parent = this as? ViewGroup
            ?: throw IllegalArgumentException("ankoView needs a ViewGroup parent, not ${javaClass.name}")
    val view = factory(parent.context)
    view.init()
    parent.addView(view)
    return view
}
