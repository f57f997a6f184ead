/*
 * Extension helpers for Anko layouts and activities: builders for buttons and text views,
 * optionally themed by a style resource; a URL opener; a toolbar and status bar colorer; and two
 * Picasso flows that turn an image URL into a PNG file. Both flows load the bitmap, write it on a
 * background thread with Anko's async, then launch a chooser from uiThread. They share
 * pendingTargets: each Target is added as it is handed to into() and removed by whichever
 * callback, loaded or failed, Picasso calls.
 */
package com.dratebex.dailyPictureQuotes.extensions

import android.app.Fragment
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ContextThemeWrapper
import android.view.ViewManager
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import com.dratebex.dailyPictureQuotes.DailyImageApplication
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.io.File
import java.io.FileOutputStream

import org.jetbrains.anko.act
import org.jetbrains.anko.async
import org.jetbrains.anko.ctx
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.uiThread

/**
 * A styleRes of 0 uses the plain constructor; any other value wraps the context in a
 * ContextThemeWrapper so that style's attributes apply. init runs before setText, so the text
 * argument replaces any text set inside init.
 */
fun ViewManager.styledButton(text: CharSequence?, styleRes: Int = 0, init: Button.() -> Unit): Button = ankoView({ if (styleRes == 0) Button(it) else Button(ContextThemeWrapper(it, styleRes), null, 0) }) {
    init()
    setText(text)
}

fun ViewManager.styledTextView(text: CharSequence?, styleRes: Int = 0, init: TextView.() -> Unit): TextView = ankoView({ if (styleRes == 0) TextView(it) else TextView(ContextThemeWrapper(it, styleRes), null, 0) }) {
    init()
    setText(text)
}

/**
 * Same as the builder above, with an empty init block.
 */
fun ViewManager.styledButton(text: CharSequence?, styleRes: Int = 0): Button = styledButton(text, styleRes) {}

inline fun AppCompatActivity.gotoUrl(url: String) = act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

/**
 * The host activity must be an AppCompatActivity with a support action bar, or the cast or !!
 * throws. The title is set on every API level; colors only from Lollipop on. Color.parseColor
 * throws IllegalArgumentException on a string it can't parse.
 */
fun Fragment.toolbarColors(actionBarColor: String = "#4CAF50", statusBarColor: String = "#388E3C", title: String = "Conference Developer Videos") {
    val actCompact = act as AppCompatActivity
    actCompact.supportActionBar!!.title = title
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        actCompact.supportActionBar!!.setBackgroundDrawable(ColorDrawable(Color.parseColor(actionBarColor)))
        // statusBarColor only takes effect when the window draws the system bar backgrounds, so
        // this flag is set first.
        actCompact.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        actCompact.window.statusBarColor = Color.parseColor(statusBarColor)
    }
}

/**
 * Picasso keeps a Target only weakly, so the download and share Targets are held here until their
 * image has come or failed; otherwise a garbage collection in between drops them silently.
 */
private val pendingTargets = mutableSetOf<Target>()

fun AppCompatActivity.downloadImage(url: String) {

    // The Target is stored in pendingTargets by also as it is passed to into(), and stays there
    // until one of its callbacks removes it.
    Picasso.with(this)
    .load(url)
    .into(object : Target {


        override fun onBitmapLoaded(bitmap: Bitmap?,  from: Picasso.LoadedFrom?) {
            pendingTargets.remove(this)
            async {
                // The file name is the current time in milliseconds, so two saves in the same
                // millisecond would write to the same file.
                val outputFile = File(DailyImageApplication.saveFolder, "${System.currentTimeMillis()}.png")
                val stream = FileOutputStream(outputFile)
                bitmap?.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.close()
                uiThread {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.setDataAndType(Uri.fromFile(outputFile), "image/png")
                    this@downloadImage.act.startActivity(Intent.createChooser(intent, "View Image"))
                }
            }
        }

        override fun onBitmapFailed(errorDrawable: Drawable?) {
            pendingTargets.remove(this)
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }
    }.also { pendingTargets.add(it) })

}

/**
 * Unlike downloadImage, shares through a FileProvider content URI rather than a file URI.
 */
fun AppCompatActivity.shareImage(url: String) {
    Picasso.with(this)
    .load(url)
    .into(object : com.squareup.picasso.Target {


        override fun onBitmapLoaded(bitmap: Bitmap?,  from: com.squareup.picasso.Picasso.LoadedFrom?) {
            pendingTargets.remove(this)
            async {
                val cachePath = File(this@shareImage.ctx.cacheDir, "images")
                // Whatever happens to an existing folder, mkdirs then makes sure cacheDir/images
                // exists before the file is written.
                if(cachePath.exists()){
                    cachePath.delete()
                }
                cachePath.mkdirs()
                val outputFile = File("${cachePath.absolutePath}/image${System.currentTimeMillis()}.png")
                val stream = FileOutputStream(outputFile)
                bitmap?.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.close()
                uiThread {
                    // getUriForFile throws IllegalArgumentException if the file lies outside every
                    // root configured for this authority.
                    val contentUri: Uri = FileProvider.getUriForFile(this@shareImage.ctx, "com.dratebex.dailyPictureQuotes.fileprovider", outputFile)
                    val shareIntent = Intent()
                    shareIntent.action = Intent.ACTION_SEND;
                    // Without this flag the receiving app couldn't read the content URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setDataAndType(contentUri, this@shareImage.ctx.contentResolver.getType(contentUri))
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
                    this@shareImage.ctx.startActivity(Intent.createChooser(shareIntent, "Share Quote"))
                }
            }
        }

        override fun onBitmapFailed(errorDrawable: Drawable?) {
            pendingTargets.remove(this)
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }
    }.also { pendingTargets.add(it) })
}

/**
 * mkdir creates only the last folder in the path, so the call does nothing if a parent folder is
 * missing.
 */
fun File.mkdirWhenNotExist() {
    if(!exists()) mkdir()
}
