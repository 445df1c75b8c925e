/*
 * Js error for payment start, with TAG as a compile-time label constant.
 */
package ai.quavoria.android.sdk.api

data class PaymentStartJsError(override val errorMessage: String) : JsError(errorMessage) {
    companion object {
        const val TAG = "PaymentStart"
    }
}
