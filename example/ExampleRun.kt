/*
 * run() starts the local render-wall server, points the SDK at it through the properties that
 * RequestDefaults reads, lists premium-article with PlayBillingService and creates the activity.
 * For each article it waits for either the paywall's loaded WebView or a final text. Only a
 * WebView goes through playThePage, and a second wait then collects the answer.
 */
package example

import ai.quavoria.android.sdk.R
import ai.quavoria.stubs.RenderWallServer
import android.os.Looper
import android.webkit.WebView
import app.coroutines.errors.WebViewSheet
import com.android.billingclient.api.PlayBillingService
import java.io.File
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs ExampleActivity under Robolectric, its host here, against the stand-ins in stubs/: the
 * render-wall server lets reader-42 read free-article only, and billing lists premium-article (and,
 * as ever, answers unpaid). While the paywall is open, it plays the page: it reads what the SDK
 * handed the page and answers through NativeApp. It prints what passes and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /**
     * The same file is the local server's key store, so the SDK's HTTPS client trusts that
     * server's certificate; without both properties the class cannot be constructed.
     */
    private val keyStore = File(System.getProperty("javax.net.ssl.trustStore"))
    private val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()

    @Test
    fun run() = RenderWallServer("example-api-key", mapOf("reader-42" to setOf("free-article")), keyStore, password).use { wall ->
        System.setProperty("quavoria.wall.host", "localhost")
        System.setProperty("quavoria.wall.port", wall.port.toString())
        // The product is listed but payNextFlow is false, so BillingClient here ends the flow
        // USER_CANCELED; an unlisted product would end ITEM_UNAVAILABLE.
        PlayBillingService.products += "premium-article"
        val app = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()

        for (article in listOf("free-article", "premium-article")) {
            app.read(article)
            println("app shows: ${app.shown.text}")
            // the SDK's answer, or its paywall with the page while the reader decides
            val paywall = waitFor { paywallPage(app) ?: app.shown.text.takeUnless { it.startsWith("Checking") } }
            if (paywall is WebView) playThePage(paywall)
            waitFor { app.shown.text.takeUnless { it.startsWith("Checking") } }
            println("render-wall server got: ${wall.lastRequest} (language ${wall.lastLanguage})")
            println("app shows: ${app.shown.text}")
        }
    }

    private fun paywallPage(app: ExampleActivity): WebView? =
        (app.supportFragmentManager.findFragmentByTag(WebViewSheet::class.java.canonicalName) as WebViewSheet?)
            ?.childFragmentManager?.fragments?.firstOrNull()?.view?.findViewById<WebView>(R.id.webView)
            ?.takeIf { shadowOf(it).lastLoadDataWithBaseURL != null }

    private fun playThePage(webView: WebView) {
        println("the paywall opens its page")
        // Robolectric loads no page, so the page-finished event is sent by hand; the SDK answers
        // by evaluating the script that hands the page its data.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://app.webhost.example/")
        val script = waitFor { shadowOf(webView).lastEvaluatedJavascript }.orEmpty()
        // The script has the form onQuavoRiaSDKRequestedFromNative(JSON.parse("...")); cutting at
        // the parse and the closing "))" leaves a JSON string literal, which nextValue() unquotes
        // into the JSON text.
        println("page gets: ${JSONTokener(script.substringAfter("JSON.parse(").removeSuffix("))")).nextValue()}")
        val nativeApp = shadowOf(webView).getJavascriptInterface("NativeApp")
        val request = """{"productId":"premium-article"}"""
        println("page calls NativeApp.requestPaymentStartJson($request)")
        // getJavascriptInterface gives an Object here, so the method is found by name and invoked
        // by reflection.
        nativeApp.javaClass.getMethod("requestPaymentStartJson", String::class.java).invoke(nativeApp, request)
    }

    /** Runs the main looper until [done] gives something, or for at most ten seconds. */
    private fun <T : Any> waitFor(done: () -> T?): T? {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // This runs main-thread work that is due, such as the posted outcome of a billing
            // flow, and the sleep leaves time for work off the main thread. A timeout gives null
            // instead of failing.
            shadowOf(Looper.getMainLooper()).idle()
            done()?.let { return it }
            Thread.sleep(5)
        }
        return null
    }
}
