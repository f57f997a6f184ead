// Stand-in for the kotlinx.android.synthetic view accessors of layout adapter_favorite (the compiler plugin cannot load here): each is a findViewById of the id of the same name.
package kotlinx.android.synthetic.main.adapter_favorite.view

import android.view.View
import android.widget.ImageView

import com.dratebex.dailyPictureQuotes.R

val View.image_view: ImageView
    get() = findViewById<ImageView>(R.id.image_view)

val View.download_button: View
    get() = findViewById<View>(R.id.download_button)

val View.share_button: View
    get() = findViewById<View>(R.id.share_button)

val View.delete_button: View
    get() = findViewById<View>(R.id.delete_button)
