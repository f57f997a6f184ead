package com.dratebex.dailyPictureQuotes.design

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

private const val FILE_PROVIDER_AUTHORITY = "com.dratebex.dailyPictureQuotes.fileprovider"

/**
 * Downloads [url] into [folder]/[fileName] and returns that file. Blocks, so call it off the main
 * thread; a failed request throws.
 */
fun Context.downloadFromWebToCache(url: String, fileName: String, folder: File): File {
    folder.mkdirs()
    val target = File(folder, fileName)
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        val code = connection.responseCode
        if (code !in 200..299) throw IOException("HTTP $code for $url")
        connection.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
    } finally {
        connection.disconnect()
    }
    return target
}

/**
 * Shares the saved PNG [file] (in cacheDir/images, covered by the manifest's FileProvider paths)
 * through the system chooser.
 */
fun shareImage(context: Context, file: File) {
    val contentUri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, contentUri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val chooser = Intent.createChooser(shareIntent, "Share Quote")
    if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(chooser)
}
