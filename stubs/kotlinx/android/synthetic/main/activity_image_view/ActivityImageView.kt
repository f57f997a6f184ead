// Stand-in for the kotlinx.android.synthetic accessors of layout activity_image_view (the compiler plugin cannot load here): each is a findViewById of the id of the same name.
package kotlinx.android.synthetic.main.activity_image_view

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dratebex.dailyPictureQuotes.R
import com.google.android.gms.ads.AdView

val Activity.container: View
    get() = findViewById<View>(R.id.container)

val Activity.quote_text: TextView
    get() = findViewById<TextView>(R.id.quote_text)

val Activity.scroll_view: View
    get() = findViewById<View>(R.id.scroll_view)

val Activity.image_view: ImageView
    get() = findViewById<ImageView>(R.id.image_view)

val Activity.generate: View
    get() = findViewById<View>(R.id.generate)

val Activity.ad_view: AdView
    get() = findViewById<AdView>(R.id.ad_view)
