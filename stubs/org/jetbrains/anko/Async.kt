// Stand-in for Anko (not served by any registry): only the members this app calls, doing the real work.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * The receiver of an [async] task. uiThread hands the original receiver back to the main thread.
 */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private const val ASYNC_TAG = "AnkoAsync"

private object BackgroundExecutor {
    private val threadCounter = AtomicInteger()

    // Daemon threads, so pending or idle workers never keep the JVM alive.
    val executor: ExecutorService = Executors.newCachedThreadPool(ThreadFactory { runnable ->
        Thread(runnable, "anko-async-${threadCounter.incrementAndGet()}").apply { isDaemon = true }
    })
}

private object MainThread {
    val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
}

/**
 * Runs [task] on a background thread of a cached pool. A failure is logged and then rethrown, so
 * it also surfaces through [Future.get].
 *
 * The receiver is held strongly while the task runs: callers such as a Picasso Target are
 * otherwise only weakly reachable, and uiThread would then be skipped.
 */
fun <T> T.async(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    // Captured by the Callable below, which keeps the receiver reachable until the task ends.
    val receiver = this
    val context = AnkoAsyncContext(WeakReference(receiver))
    return BackgroundExecutor.executor.submit(Callable<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            Log.e(ASYNC_TAG, "async task of ${(receiver as Any?)?.javaClass?.name} failed", t)
            throw t
        }
    })
}

/**
 * Runs [f] with the task's receiver on the main thread: directly when already there, otherwise
 * posted to the main looper. Returns false, doing nothing, when the receiver is gone.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f(ref)
    } else {
        MainThread.handler.post { f(ref) }
    }
    return true
}
