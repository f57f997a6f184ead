// Stand-in for Anko (not served by any registry): only the members this app calls, doing the real work.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context

/**
 * A thin wrapper over the platform AlertDialog.Builder.
 */
class AlertBuilder(ctx: Context) {
    val builder: AlertDialog.Builder = AlertDialog.Builder(ctx)

    fun show(): AlertDialog = builder.show()
}

/** An alert with [message] and [title]; nothing is shown until show() is called. */
fun Context.alert(message: CharSequence, title: CharSequence): AlertBuilder {
    val alertBuilder = AlertBuilder(this)
    alertBuilder.builder.setTitle(title).setMessage(message)
    return alertBuilder
}
