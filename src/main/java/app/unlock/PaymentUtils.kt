package app.unlock

import ai.quavoria.android.sdk.api.BillingLibError
import ai.quavoria.android.sdk.api.PaymentCancelledByUser
import app.billing.PaymentFailureException
import ai.quavoria.android.sdk.impl.KoinHolder
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.modules.SerializersModule
import org.koin.core.Koin

/**
 * Returns the same instance typed as SharedFlow. The cast always succeeds because
 * MutableSharedFlow extends SharedFlow.
 */
@Suppress("UNCHECKED_CAST")
fun <T> MutableSharedFlow<T>.asSharedFlow(): SharedFlow<T> = this as SharedFlow<T>

fun getKoin(): Koin {
    return KoinHolder.koinApplication.koin
}

/**
 * Every response code other than OK throws, including USER_CANCELED.
 */
fun throwIfBillingError(result: BillingResult, productId: String) {
    if (result.responseCode != BillingResponseCode.OK) throw toPaymentFailure(result, productId)
}

fun toPaymentFailure(result: BillingResult, productId: String) = PaymentFailureException(
    when (result.responseCode) {
        // Cancellation maps to PaymentCancelledByUser without the code, debug message or product
        // id that other failures keep.
        BillingResponseCode.USER_CANCELED -> PaymentCancelledByUser
        else -> BillingLibError(result.responseCode, result.debugMessage, productId)
    }
)

fun describeBillingResult(result: BillingResult): String {
    return "BillingResult[responseCode: ${result.responseCode}, debugMessage: ${result.debugMessage}]"
}

fun createSerializersModule(): SerializersModule {
    return SerializersModule {
        contextual(String::class, String.serializer())
        contextual(Int::class, Int.serializer())
        contextual(Boolean::class, Boolean.serializer())
    }
}
