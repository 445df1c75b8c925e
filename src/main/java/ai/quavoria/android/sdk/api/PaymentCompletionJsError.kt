/*
 * Js error for payment completion, with TAG as a compile-time label constant.
 */
package ai.quavoria.android.sdk.api

data class PaymentCompletionJsError(override val errorMessage: String) : JsError(errorMessage) {
    companion object {
        const val TAG = "PaymentCompletion"
    }
}
