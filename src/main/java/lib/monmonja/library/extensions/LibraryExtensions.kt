package lib.monmonja.library.extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session
import java.io.FileNotFoundException
import java.lang.reflect.Type

const val NETWORK_ERROR_MESSAGE = "Network error found, please try again later or check your internet"

private const val DEBUG_TAG = "monmonja"

// ---- Analytics ----

val Context.firebaseAnalytics: FirebaseAnalytics
    get() = FirebaseAnalytics.getInstance(this)

// Its JVM name differs from the getter of the property above.
@JvmName("firebaseAnalyticsOf")
fun Context.getFirebaseAnalytics(): FirebaseAnalytics = firebaseAnalytics

/** Reports a screen as a "screen_view" event carrying its name. */
fun FirebaseAnalytics.trackScreen(screenName: String) {
    val bundle = Bundle()
    bundle.putString("screen_name", screenName)
    logEvent("screen_view", bundle)
}

// ---- Logging ----

fun debug(ctx: Context, message: String) {
    Log.d(DEBUG_TAG, "${ctx.javaClass.simpleName}: $message")
}

// ---- Images ----

/** Loads [url] into this view through Picasso; a blank url leaves the view as it is. */
fun ImageView.loadImage(url: String) {
    if (url.isBlank()) return
    Picasso.with(context).load(url).into(this)
}

/** Reads the image at [uri] and scales it to [height] pixels high, keeping its aspect ratio. */
fun Context.getBitmapAndScaleWithHeight(uri: Uri, height: Int): Bitmap {
    val bitmap = (contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString()))
        .use { BitmapFactory.decodeStream(it) }
        ?: throw IllegalArgumentException("Cannot decode an image from $uri")
    if (height <= 0 || bitmap.height == height) return bitmap
    val width = Math.max(1, Math.round(bitmap.width.toFloat() * height / bitmap.height))
    return Bitmap.createScaledBitmap(bitmap, width, height, true)
}

// ---- JSON-RPC ----

/**
 * Sends [method] with named [params] on [session] and waits for the answer, so it must be called
 * off the main thread. The response is mapped with Gson onto [resultClass] and [block] is run on
 * the main thread with it. A failed call or an error response shows a network-error toast instead.
 */
fun request(
    session: JSONRPC2Session,
    ctx: Context,
    method: String,
    params: Map<String, Any?>,
    resultClass: Class<*>,
    block: (Any) -> Unit
) {
    val mainHandler = Handler(Looper.getMainLooper())
    try {
        val response = session.send(JSONRPC2Request(method, params, "req-001"))
        if (response == null || !response.indicatesSuccess()) {
            debug(ctx, "$method failed: ${response?.error}")
        } else {
            val type: Type = resultClass
            val result: Any? = Gson().fromJson<Any>(response.toJSONObject().toJSONString(), type)
            if (result != null) {
                mainHandler.post { block(result) }
                return
            }
        }
    } catch (e: Exception) {
        Log.w(DEBUG_TAG, "$method failed", e)
    }
    val appContext = ctx.applicationContext ?: ctx
    mainHandler.post {
        Toast.makeText(appContext, NETWORK_ERROR_MESSAGE, Toast.LENGTH_LONG).show()
    }
}
