// Stand-in for Anko (not served by any registry): only the members this app calls, doing the real work.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * A thin wrapper over the platform AlertDialog.Builder.
 */
class AlertBuilder(val ctx: Context) {
    val builder: AlertDialog.Builder = AlertDialog.Builder(ctx)

    fun title(title: CharSequence) {
        builder.setTitle(title)
    }

    fun message(message: CharSequence) {
        builder.setMessage(message)
    }

    fun positiveButton(text: CharSequence, onClicked: (DialogInterface) -> Unit = {}) {
        builder.setPositiveButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(text: CharSequence, onClicked: (DialogInterface) -> Unit = {}) {
        builder.setNegativeButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun neutralButton(text: CharSequence, onClicked: (DialogInterface) -> Unit = {}) {
        builder.setNeutralButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

/**
 * An alert with [message] and an optional [title]; [init] may add buttons. Nothing is shown until
 * show() is called.
 */
fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder {
    val alertBuilder = AlertBuilder(this)
    if (title != null) {
        alertBuilder.title(title)
    }
    alertBuilder.message(message)
    init?.invoke(alertBuilder)
    return alertBuilder
}
