package lib.monmonja.library.extensions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat

/**
 * Blocks waiting for a permission, by request code: the permission asked for and what to run once
 * it is granted. A new ask with the same request code replaces the one kept before.
 */
private val pendingPermissionBlocks = HashMap<Int, Pair<String, () -> Unit>>()

private fun isGranted(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Runs [block] at once when [permission] is already granted; otherwise asks for it under
 * [requestCode] and keeps [block] until [grantPermission] is called for that code.
 */
fun Activity.askOnePermission(permission: String, requestCode: Int, block: () -> Unit) {
    if (isGranted(this, permission)) {
        block()
    } else {
        pendingPermissionBlocks[requestCode] = permission to block
        ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
    }
}

/**
 * The fragment form: the request goes through the fragment's own requestPermissions, so the
 * answer reaches the fragment's onRequestPermissionsResult.
 */
fun Fragment.askOnePermission(permission: String, requestCode: Int, block: () -> Unit) {
    val ctx: Context = context ?: activity ?: return
    if (isGranted(ctx, permission)) {
        block()
    } else {
        pendingPermissionBlocks[requestCode] = permission to block
        requestPermissions(arrayOf(permission), requestCode)
    }
}

/**
 * Called from onRequestPermissionsResult: runs and forgets the block kept for [requestCode] when
 * its permission is now granted. A refused permission leaves the block kept, never run.
 */
fun grantPermission(ctx: Context, requestCode: Int) {
    val (permission, block) = pendingPermissionBlocks[requestCode] ?: return
    if (isGranted(ctx, permission)) {
        pendingPermissionBlocks.remove(requestCode)
        block()
    }
}
