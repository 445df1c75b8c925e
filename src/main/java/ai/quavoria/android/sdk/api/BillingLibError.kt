package ai.quavoria.android.sdk.api

/**
 * It includes any unexpected failure in the Google billing library apis
 */
data class BillingLibError(val responseCode: Int, val debugMessage: String?, val tag: String)
    : UnlockPaymentFailure("Billing lib error [$tag]: code $responseCode, debugMessage: $debugMessage") {
    companion object
}
