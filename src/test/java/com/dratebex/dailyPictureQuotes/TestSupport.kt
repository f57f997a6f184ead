package com.dratebex.dailyPictureQuotes

import android.os.Looper
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.QuoteServer
import java.io.File
import java.net.URL

/** The quote server stand-in, started once on a free port of this machine for the tests. */
object TestQuoteServer {
    val server: QuoteServer by lazy { QuoteServer.start(0, File("stubs/data")) }
}

/** Points the app's JSON-RPC session at the test server and returns the application. */
fun useQuoteServer(): DailyImageApplication {
    val app = RuntimeEnvironment.getApplication() as DailyImageApplication
    app.mJsonRPC2Session = JSONRPC2Session(URL(TestQuoteServer.server.baseUrl))
    return app
}

/** Runs the main looper until [condition] holds, while background tasks and the server work. */
fun waitUntil(what: String, timeoutMs: Long = 20000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}
