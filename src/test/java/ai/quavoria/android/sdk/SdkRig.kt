/*
 * HostActivity gives the SDK a themed FragmentActivity. SdkRig sets up, in declaration order, one
 * local render-wall server, one such activity, the system properties and a cleared
 * PlayBillingService. Tests call client() and show(), then webView() and page() to act as the
 * paywall's page, with await() wherever the SDK answers later.
 */
package ai.quavoria.android.sdk

import ai.quavoria.android.sdk.api.QuavoRia
import ai.quavoria.android.sdk.api.QuavoRiaBuilder
import ai.quavoria.android.sdk.api.UnlockResult
import ai.quavoria.stubs.RenderWallServer
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.coroutines.errors.WebViewSheet
import app.markers.JsBridgeCallbacks
import com.android.billingclient.api.PlayBillingService
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** An app's activity: the material bottom sheet needs a MaterialComponents theme. */
class HostActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so views created later resolve MaterialComponents attributes.
        setTheme(R.style.Theme_MaterialComponents_Light_NoActionBar)
        super.onCreate(savedInstanceState)
    }
}

/**
 * What the tests share: the render-wall stand-in (user reader may read article free-1, nothing
 * else), the SDK pointed at it, an app activity, and the page's part played through NativeApp.
 */
internal class SdkRig : AutoCloseable {
    /**
     * The server starts in its constructor on a free loopback port, so wall.port is known before
     * init runs below.
     */
    val wall = RenderWallServer(
        API_KEY, mapOf(USER to setOf(FREE_ARTICLE)),
        File(System.getProperty("javax.net.ssl.trustStore")),
        System.getProperty("javax.net.ssl.trustStorePassword").toCharArray(),
    )
    /**
     * setup() takes the activity through create, start and resume, so fragments can be committed
     * to it.
     */
    val activity: FragmentActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    init {
        System.setProperty("quavoria.wall.host", "localhost")
        System.setProperty("quavoria.wall.port", wall.port.toString())
        // PlayBillingService is one object per JVM, so this clears the products, purchases and
        // payNextFlow left by an earlier test.
        PlayBillingService.reset()
    }

    fun client(vararg variables: Pair<String, Any>): QuavoRia = QuavoRiaBuilder(activity)
        .setApiKey(API_KEY)
        .setQuavoRiaUid("wall-uid")
        .setUserId(USER)
        .setLanguage(Locale.GERMANY)
        .setCustomVariables(*variables)
        .build()

    /** Starts show() as an app does, from its activity; the result is read once it came. */
    fun show(articleId: String, quavoRia: QuavoRia = client()): () -> UnlockResult? {
        var result: UnlockResult? = null
        // The coroutine runs on the main looper, so it only moves on while await() idles it; the
        // returned lambda reads null until show() returns.
        activity.lifecycleScope.launch { result = quavoRia.show(activity.supportFragmentManager, articleId) }
        return { result }
    }

    /** Runs the main looper until [done] holds; the SDK's network and billing work runs off it. */
    fun <T : Any> await(done: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // This runs due main-thread work, such as billing outcomes that BillingClient posts
            // here; the sleep gives time to work on other threads.
            shadowOf(Looper.getMainLooper()).idle()
            done()?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("timed out")
    }

    /**
     * The sheet is looked up by its class's canonical name as tag, and this is null while none is
     * added.
     */
    val sheet: WebViewSheet?
        get() = activity.supportFragmentManager.findFragmentByTag(WebViewSheet::class.java.canonicalName) as WebViewSheet?

    fun awaitSheetGone() = await { (sheet == null).takeIf { it } }

    /** The sheet's WebView, once its page was loaded. */
    fun webView(): WebView = await {
        // Null until the page fragment's view exists and loadDataWithBaseURL was called on its
        // WebView.
        sheet?.childFragmentManager?.fragments?.firstOrNull()?.view?.findViewById<WebView>(R.id.webView)
            ?.takeIf { shadowOf(it).lastLoadDataWithBaseURL != null }
    }

    /** The WebView reports the page loaded, then the page answers through NativeApp. */
    fun page(): JsBridgeCallbacks {
        val webView = webView()
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://app.webhost.example/")
        // Waits for the SDK's data script, so the page has its data before a test answers.
        await { shadowOf(webView).lastEvaluatedJavascript }
        return shadowOf(webView).getJavascriptInterface("NativeApp") as JsBridgeCallbacks
    }

    /**
     * Only stops the server; the properties stay set until the next rig overwrites them.
     */
    override fun close() = wall.close()

    companion object {
        const val API_KEY = "test-api-key"
        const val USER = "reader"
        const val FREE_ARTICLE = "free-1"
    }
}
