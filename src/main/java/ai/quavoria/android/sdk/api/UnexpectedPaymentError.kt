/*
 * Failure whose message defaults to the optional throwable's message, else its toString.
 */
package ai.quavoria.android.sdk.api

@Suppress("ConstructorParameterNaming")
internal data class UnexpectedPaymentError(
    val e: Throwable? = null,
    override val errorMessage: String = e?.message ?: e.toString()
) : UnlockSdkError("Unexpected error: $errorMessage")
