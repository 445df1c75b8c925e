/*
 * Sealed base for the Js error types, passing its message up to UnlockSdkError.
 */
package ai.quavoria.android.sdk.api

sealed class JsError(errorMessage: String): UnlockSdkError(errorMessage)
