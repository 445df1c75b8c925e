/*
 * Hosts a WebView that loads a bundled HTML page and links it to the SDK's shared view model in
 * both directions. onViewCreated sets up the JS bridge and page client and starts the load; when
 * the first page load finishes, the view model's data is serialized and pushed into the page once.
 * The page then calls back through JsBridge with unlock results, unlock errors and payment
 * requests, and each is handled on a view-lifecycle coroutine that waits for STARTED. Uncaught
 * failures in that work go to onCallbackError, which reports them to the view model as an
 * UnexpectedSdkError.
 */
package ai.quavoria.android.sdk.fragment

import ai.quavoria.android.sdk.R
import ai.quavoria.android.sdk.api.UnexpectedSdkError
import ai.quavoria.android.sdk.api.UnrecoverableJsError
import ai.quavoria.android.sdk.jsintegration.PaymentJsRequest
import ai.quavoria.android.sdk.jsintegration.UnlockJsError
import ai.quavoria.android.sdk.jsintegration.UnlockJsResult
import app.unlock.QuavoRiaViewModel
import app.unlock.PaymentUtils.createSerializersModule
import app.unlock.logWarning
import app.unlock.getKoin as sdkKoin
import app.billing.BillingManager
import app.markers.JsBridgeCallbacks
import app.markers.QuavoRiaJsDataMapper
import app.sdk.internal.core.jsbridge.PaymentRequestFactory
import app.sdk.internal.core.jsbridge.PurchaseJsInfoMapper
import app.markers.UnlockErrorMapper
import app.sdk.internal.core.jsbridge.UnlockJsFactory
import app.logging.LoggerHolder
import app.ui.webview.WebViewBinding
import ai.quavoria.android.sdk.impl.UnlockViewModelFactory
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import com.wada811.viewbinding.viewBinding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class WebViewFragment : Fragment(R.layout.fragment_web_view), KoinComponent {

    private val binding: WebViewBinding by viewBinding(WebViewBinding::bind)
    private val webView: WebView get() = binding.webView

    private val logger = LoggerHolder.logger
    /**
     * The scope's exception handler calls this, so any exception escaping a launched coroutine
     * here reaches the view model as an SDK error, except cancellation, which coroutine handlers
     * ignore.
     */
    @JvmField
    internal val onCallbackError: (Throwable) -> Unit = { e ->
        logger.logVerbose("Unexpected error occurred, reporting to SW public api", e)
        viewModel.emitSdkError(UnexpectedSdkError(e))
    }

    /**
     * Read on each use because viewLifecycleOwner is only valid while a view exists, and a new view
     * brings a new one. Coroutines on this scope are cancelled when the view is destroyed.
     */
    private val scope: CoroutineScope
        get() = viewLifecycleOwner.lifecycleScope + CoroutineExceptionHandler { _, throwable ->
            onCallbackError(throwable)
        }

    private val viewModelFactory by inject<UnlockViewModelFactory>()
    /**
     * Scoped to the activity, so the view model outlives this fragment's views and is shared with
     * whatever else uses it in that activity.
     */
    private val viewModel: QuavoRiaViewModel by activityViewModels { viewModelFactory }

    /**
     * Lazy because requireActivity only works while attached; it is first built when a payment or
     * pending product needs it.
     */
    private val billing by lazy { BillingManager(requireActivity()) }

    companion object {
        /**
         * Base URL for the loaded HTML, so the page runs with this origin and its relative URLs
         * resolve against it.
         */
        private const val APP_HOST = "https://app.webhost.example/"
    }

    private val jsonMapper = QuavoRiaJsDataMapper()
    private val unlockHandler = UnlockJsFactory()
    private val unlockErrorMapper = UnlockErrorMapper()
    private val paymentRequestFactory = PaymentRequestFactory()
    private val purchaseInfoMapper = PurchaseJsInfoMapper()

    /**
     * Guards the page handoff. Loading about:blank in onDestroyView can fire onPageFinished again,
     * and this flag stops the SDK data being pushed a second time. A new view starts it again.
     */
    private var pageLoaded = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each new view gets a fresh page, so the one-time data handoff must be allowed again.
        pageLoaded = false

        webView.settings.javaScriptEnabled = true
        // The page reaches the bridge callbacks under the name NativeApp.
        webView.addJavascriptInterface(JsBridge(), "NativeApp")
        webView.webViewClient = PageFinishedClient()

        scope.launch {
            // whenStarted suspends until the view lifecycle is at least STARTED, so the asset read
            // and load never run while the fragment is stopped.
            whenStarted {
                // The bundled page carries a host placeholder that is filled in before loading.
                val loadData = withContext(Dispatchers.IO) {
                    requireContext().assets
                        .open("index.html")
                        .bufferedReader()
                        .use { it.readText() }
                        .replaceFirst(
                            oldValue = "{SMART_WALL_HOST}",
                            newValue = "webhost.example",
                            ignoreCase = false
                        )
                }
                webView.loadDataWithBaseURL(APP_HOST, loadData, "text/html", "UTF-8", null)
            }
        }
    }

    override fun onDestroyView() {
        // The blank page stops the current page before destroy; its load can reach onPageFinished,
        // which the pageLoaded flag ignores.
        webView.loadUrl("about:blank")
        webView.destroy()
        super.onDestroyView()
    }

    /**
     * Makes inject resolve from the SDK's Koin instance instead of the global one.
     */
    override fun getKoin(): Koin = sdkKoin()

    inner class PageFinishedClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            // The data is handed to the page only after the first load.
            if (pageLoaded) {
                return
            }
            pageLoaded = true

            scope.launch {
                whenStarted {
                    val payload = withContext(Dispatchers.Default) {
                        // Suspends until the view model holds non-null data and takes that first
                        // value; if none arrives, the wait ends only when the view is destroyed
                        // and the scope is cancelled.
                        val data = viewModel._quavoRiaData.filterNotNull().first()
                        val jsData = jsonMapper.toJsData(data)
                        Json {
                            serializersModule = createSerializersModule()
                        }.encodeToString(jsData)
                    }
                    // JSONObject.quote turns the payload into an escaped JS string literal, e.g.
                    // {"a":1} becomes "{\"a\":1}", and JSON.parse in the page rebuilds the object.
                    view.evaluateJavascript(
                        "onQuavoRiaSDKRequestedFromNative(JSON.parse(${JSONObject.quote(payload)}))",
                        null
                    )
                }
            }
        }
    }

    inner class JsBridge : JsBridgeCallbacks() {
        /**
         * Product id of the most recent payment request; unlock handlers later use it to settle
         * that pending product, and it is never cleared here.
         */
        private var lastPaymentId: String? = null

        override fun onUnlockResult(unlockJsResult: UnlockJsResult) {
            logger.logWarning("Unlock is called from JS: ${unlockJsResult.debugMsg}")
            // Bridge callbacks arrive off the main thread, so the work is moved onto the view's
            // lifecycle scope.
            scope.launch {
                whenStarted {
                    handleUnlockResult(unlockJsResult)
                }
            }
        }

        override fun onUnlockError(unlockJsError: UnlockJsError) {
            logger.logWarning("Unlock error is reported from JS: ${unlockJsError.errorMsg}")
            scope.launch {
                whenStarted {
                    handleUnlockError(unlockJsError)
                }
            }
        }

        override fun onPaymentRequest(paymentJsRequest: PaymentJsRequest) {
            logger.logWarning("Payment is requested from JS for ${paymentJsRequest.productId}")
            // Recorded before launching, so the id is kept even if the handling coroutine has not
            // run yet.
            lastPaymentId = paymentJsRequest.productId
            scope.launch {
                whenStarted {
                    handlePayment(paymentJsRequest)
                }
            }
        }

        private suspend fun handleUnlockResult(result: UnlockJsResult) {
            val success = withContext(Dispatchers.Default) {
                unlockHandler.toUnlockSuccess(result)
            }

            // The finally block makes sure success is emitted even if pending-product handling
            // throws. That exception still reaches onCallbackError afterwards.
            try {
                lastPaymentId?.let {
                    viewModel.handlePendingProduct(it, billing)
                }
            } finally {
                viewModel.emitSuccess(success)
            }
        }

        private suspend fun handleUnlockError(unlockJsError: UnlockJsError) {
            val error = withContext(Dispatchers.Default) {
                unlockErrorMapper.toJsError(unlockJsError)
            }

            // Only when a payment was requested and the page reports an unrecoverable error whose
            // purchase was already consumed is the pending product settled before the error is
            // emitted.
            lastPaymentId?.let { paymentId ->
                if (
                    error is UnrecoverableJsError &&
                    error.purchaseAlreadyConsumed
                ) {
                    viewModel.handlePendingProduct(paymentId, billing)
                }
            }

            viewModel.emitJsError(error)
        }

        private suspend fun handlePayment(request: PaymentJsRequest) {
            val paymentRequest = withContext(Dispatchers.Default) {
                paymentRequestFactory.decode(request)
            }

            // A null purchase means the view model has already dealt with the failure; throwing
            // cancellation ends this coroutine without reaching onCallbackError, since coroutine
            // exception handlers ignore cancellation.
            val purchase = viewModel.requestPurchase(paymentRequest, billing)
                ?: throw CancellationException("purchasing error is already handled by viewModel")

            val payload = withContext(Dispatchers.Default) {
                val info = purchaseInfoMapper.toPurchaseJsInfo(
                    purchase = purchase,
                    hostApplicationId = requireContext().packageName
                )
                Json.encodeToString(info)
            }

            // Same quote-then-parse pattern as the data handoff, delivering the completed purchase
            // to the page.
            webView.evaluateJavascript(
                "onPaymentCompletedInNative(JSON.parse(${JSONObject.quote(payload)}))",
                null
            )
        }
    }
}
