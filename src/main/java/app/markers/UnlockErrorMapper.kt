package app.markers

import ai.quavoria.android.sdk.api.JsError
import ai.quavoria.android.sdk.api.PaymentCompletionJsError
import ai.quavoria.android.sdk.api.PaymentStartJsError
import ai.quavoria.android.sdk.api.UnexpectedJsError
import ai.quavoria.android.sdk.api.UnrecoverableJsError
import ai.quavoria.android.sdk.jsintegration.UnlockJsError

internal class UnlockErrorMapper {

    /**
     * The type match is exact and case-sensitive; any other type becomes UnexpectedJsError.
     * purchaseAlreadyConsumed is true when the message contains that sentence anywhere,
     * case-sensitively.
     */
    fun toJsError(unlockJsError: UnlockJsError): JsError = when (unlockJsError.type) {
        "PaymentStart" -> PaymentStartJsError(message = unlockJsError.message)
        "PaymentCompletion" -> PaymentCompletionJsError(message = unlockJsError.message)
        "UnrecoverableError" -> UnrecoverableJsError(
            message = unlockJsError.message,
            // Check if the error message is "This purchase was already consumed".
            purchaseAlreadyConsumed = unlockJsError.message
                .contains("This purchase was already consumed")
        )
        else -> UnexpectedJsError(message = unlockJsError.message)
    }
}
