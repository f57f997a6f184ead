/*
 * Renders MainActivity's first screen once its first row shows a picture. It then saves a 480 by
 * 800 image and the visible texts, one per line, with any dialog's texts after the activity's own.
 */
package com.dratebex.dailyPictureQuotes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dratebex.dailyPictureQuotes.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start here (tools/start.sh runs it alone): MainActivity in Robolectric against the
 * quote server named by the server_url setting; its first screen goes to target/first-screen.*.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun firstScreen() {
        // No statics are reset and no session is swapped in, so the app's own session settings are
        // used.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Loaded text alone is not enough: the wait holds until the first row's image view has a
        // drawable.
        waitUntil("quotes and their pictures on the first screen") {
            val list = root.findViewById<RecyclerView>(R.id.recycler_view)
            list != null && list.childCount > 0 &&
                    list.getChildAt(0).findViewById<android.widget.ImageView>(R.id.image_view).drawable != null
        }
        // An exact 480 by 800 measure and layout makes the drawing fill the bitmap of the same
        // size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = mutableListOf<String>()
        collectTexts(root, texts)
        // A dialog fragment's dialog has its own window, outside the activity's decor view, so its
        // texts are collected separately.
        activity.supportFragmentManager.fragments.filterNotNull().forEach { f ->
            (f as? android.support.v4.app.DialogFragment)?.dialog?.window?.decorView?.let { collectTexts(it, texts) }
        }
        File("target/first-screen.txt").writeText(texts.joinToString("\n") + "\n")
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        // A view that is invisible or gone skips its whole subtree, children included.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }
}
