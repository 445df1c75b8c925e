package app.billing

import ai.quavoria.android.sdk.api.UnlockFailure

/**
 * Helper exception for wrapping an [UnlockFailure].
 */
internal class PaymentFailureException(
    val paymentFailure: UnlockFailure,
) : Exception(paymentFailure.errorMessage) {

    /**
     * An empty companion lets extension functions be declared on it.
     */
    internal companion object
}
