/*
 * Turns a JS unlock error into a typed JsError by matching its tag against each subtype's TAG
 * constant. Any unmatched tag becomes an UnexpectedJsError, and the message is passed through
 * unchanged in every case.
 */
package app.markers

import ai.quavoria.android.sdk.api.JsError
import ai.quavoria.android.sdk.api.PaymentCompletionJsError
import ai.quavoria.android.sdk.api.PaymentStartJsError
import ai.quavoria.android.sdk.api.UnexpectedJsError
import ai.quavoria.android.sdk.api.UnrecoverableJsError
import ai.quavoria.android.sdk.jsintegration.UnlockJsError

internal class UnlockErrorMapper {

    fun toJsError(unlockJsError: UnlockJsError): JsError = when (unlockJsError.tag) {
        PaymentStartJsError.TAG -> PaymentStartJsError(errorMessage = unlockJsError.errorMsg)
        PaymentCompletionJsError.TAG -> PaymentCompletionJsError(errorMessage = unlockJsError.errorMsg)
        // Only unrecoverable errors inspect the message. The case-sensitive substring match means
        // any change in wording leaves purchaseAlreadyConsumed false.
        UnrecoverableJsError.TAG -> UnrecoverableJsError(
            errorMessage = unlockJsError.errorMsg,
            // Check if the error message is "This purchase was already consumed".
            purchaseAlreadyConsumed = unlockJsError.errorMsg
                .contains("This purchase was already consumed")
        )
        else -> UnexpectedJsError(errorMessage = unlockJsError.errorMsg)
    }
}
