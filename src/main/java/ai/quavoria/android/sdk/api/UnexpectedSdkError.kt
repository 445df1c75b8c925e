/*
 * Wraps a required throwable, taking its message or else toString.
 */
package ai.quavoria.android.sdk.api

internal data class UnexpectedSdkError(
    val e: Throwable,
    override val errorMessage: String = e.message ?: e.toString()
) : UnlockSdkError("Unexpected error: $errorMessage")
