/*
 * Receives JSON strings from a WebView's page scripts, decodes each into a typed unlock result,
 * unlock error or payment request, and passes it to an abstract handler that a subclass
 * implements. Each bridge method feeds exactly one handler, which runs only after decoding
 * succeeds.
 */
package app.markers

import ai.quavoria.android.sdk.jsintegration.PaymentJsRequest
import ai.quavoria.android.sdk.jsintegration.UnlockJsError
import ai.quavoria.android.sdk.jsintegration.UnlockJsResult
import android.webkit.JavascriptInterface
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal abstract class JsBridgeCallbacks {

    /**
     * JavaScript calls to these methods arrive on a WebView background thread, not the main
     * thread.
     */
    @JavascriptInterface
    fun reportUnlockResultJson(unlockResultString: String) {

        // If the string is malformed or does not match the type, decodeFromString throws and the
        // handler is not called.
        val unlockResult = Json.decodeFromString<UnlockJsResult>(unlockResultString)
        onUnlockResult(unlockResult)
    }

    abstract fun onUnlockResult(unlockJsResult: UnlockJsResult)

    @JavascriptInterface
    fun reportUnlockErrorJson(unlockErrorString: String) {

        val unlockError = Json.decodeFromString<UnlockJsError>(unlockErrorString)
        onUnlockError(unlockError)
    }

    abstract fun onUnlockError(unlockJsError: UnlockJsError)

    @JavascriptInterface
    fun requestPaymentStartJson(paymentRequestString: String) {

        val paymentJsRequest = Json.decodeFromString<PaymentJsRequest>(paymentRequestString)
        onPaymentRequest(paymentJsRequest)
    }

    abstract fun onPaymentRequest(paymentJsRequest: PaymentJsRequest)
}
