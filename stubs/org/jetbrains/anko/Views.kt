// Stand-in for Anko (not served by any registry): only the members this app calls, doing the real work.
package org.jetbrains.anko

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.RadioGroup

/**
 * Setting calls setBackgroundColor. Reading gives the colour of a plain colour background, or 0.
 */
var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)

fun View.onClick(l: (View?) -> Unit) {
    setOnClickListener { view -> l(view) }
}

fun RadioGroup.onCheckedChange(l: (RadioGroup?, Int) -> Unit) {
    setOnCheckedChangeListener { group, checkedId -> l(group, checkedId) }
}
