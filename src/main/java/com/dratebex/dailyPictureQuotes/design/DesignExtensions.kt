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
private const val MAX_REDIRECTS = 5

/**
 * Downloads [url] into [folder]/[fileName] and returns that file. Blocks, so call it off the main
 * thread. Redirects are followed, also between http and https. The body goes to a ".part" file
 * first, so a failed download never leaves a half-written [fileName]; any failure throws.
 */
fun Context.downloadFromWebToCache(url: String, fileName: String, folder: File): File {
    folder.mkdirs()
    val target = File(folder, fileName)
    val part = File(folder, "$fileName.part")

    var current = URL(url)
    var redirects = 0
    while (true) {
        val connection = current.openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = true
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            val code = connection.responseCode
            val location = connection.getHeaderField("Location")
            if (code in 300..399 && location != null) {
                if (++redirects > MAX_REDIRECTS) throw IOException("Too many redirects for $url")
                current = URL(current, location)
                continue
            }
            if (code !in 200..299) throw IOException("HTTP $code for $current")
            connection.inputStream.use { input ->
                part.outputStream().use { output -> input.copyTo(output) }
            }
        } catch (e: Exception) {
            part.delete()
            throw e
        } finally {
            connection.disconnect()
        }
        break
    }

    if (target.exists()) target.delete()
    if (!part.renameTo(target)) {
        part.delete()
        throw IOException("Cannot write $target")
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
