/*
 * Holds the state of one unlock: the data to unlock and a stream of results that other code pushes
 * while a suspended caller waits on it. awaitUnlock publishes the data and then suspends until a
 * result arrives. The purchase helpers catch PaymentFailureException and emit the failure instead
 * of throwing it.
 */
package app.unlock

import ai.quavoria.android.sdk.api.JsError
import ai.quavoria.android.sdk.api.QuavoRiaData
import ai.quavoria.android.sdk.api.UnlockCancelledByUser
import ai.quavoria.android.sdk.api.UnlockFailure
import ai.quavoria.android.sdk.api.UnlockResult
import ai.quavoria.android.sdk.api.UnlockSdkError
import ai.quavoria.android.sdk.api.UnlockSuccess
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.billing.BillingManager
import app.billing.PaymentFailureException
import app.logging.LoggerHolder
import app.logging.Logger
import app.markers.PaymentRequest
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class QuavoRiaViewModel : ViewModel() {
    var _quavoRiaData: MutableStateFlow<QuavoRiaData?> = MutableStateFlow(null)

    /**
     * This flow has no replay and no buffer. emit suspends until every current collector takes the
     * value, and a result emitted while no one collects is dropped.
     */
    val _unlockResultEvents: MutableSharedFlow<UnlockResult> = MutableSharedFlow()
    val unlockResultEvents: SharedFlow<UnlockResult> = _unlockResultEvents.asSharedFlow()

    suspend fun awaitUnlock(quavoRiaData: QuavoRiaData): UnlockResult {
        _quavoRiaData.emit(quavoRiaData)
        logger.logInfo("Waiting for QuavoRia unlock result for $quavoRiaData ...")
        // Returns the first result emitted after this subscription starts; results emitted earlier
        // are not replayed.
        return unlockResultEvents.first()
    }

    // Suspends until the next unlock result is emitted, discarding it.
    suspend fun awaitNextUnlockResult() {
        unlockResultEvents.first()
    }

    fun emitSdkError(unlockError: UnlockSdkError) {
        // Launched in viewModelScope so callers don't have to suspend; the launch is cancelled if
        // the view model is cleared first.
        viewModelScope.launch { _unlockResultEvents.emit(unlockError) }
    }

    suspend fun emitFailure(unlockError: UnlockFailure) {
        _unlockResultEvents.emit(unlockError)
    }

    suspend fun emitJsError(jsError: JsError) {
        _unlockResultEvents.emit(jsError)
    }

    suspend fun emitSuccess(unlockSuccess: UnlockSuccess) {
        _unlockResultEvents.emit(unlockSuccess)
    }

    suspend fun emitCancelled() {
        _unlockResultEvents.emit(UnlockCancelledByUser)
    }

    /**
     * Returns the purchase, or returns null after emitting the payment failure; any other
     * exception still propagates.
     */
    suspend fun requestPurchase(paymentRequest: PaymentRequest, paymentService: BillingManager): Purchase? {
        try {
            return paymentService.purchaseProduct(paymentRequest.productId)
        } catch (e: PaymentFailureException) {
            emitFailure(e.paymentFailure)
        }
        return null
    }

    suspend fun handlePendingProduct(pendingProductId: String, paymentService: BillingManager) {
        try {
            paymentService.consumePendingPurchase(pendingProductId)
        } catch (e: PaymentFailureException) {
            emitFailure(e.paymentFailure)
        }
    }

    /**
     * Read from LoggerHolder once, when the view model is constructed.
     */
    val logger: Logger = LoggerHolder.logger
}
