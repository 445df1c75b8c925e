package ai.quavoria.android.sdk.api

/**
 * @property purchaseAlreadyConsumed Whether the purchase involved in this error has already
 * been consumed.
 */
internal data class UnrecoverableJsError(
    override val errorMessage: String,
    val purchaseAlreadyConsumed: Boolean = false
) : JsError(errorMessage) {

    companion object {
        /**
         * const makes TAG a compile-time constant, usable in annotations and when branches.
         */
        const val TAG = "UnrecoverableError"
    }
}
