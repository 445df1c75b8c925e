/*
 * Sealed SDK-error category that forwards its constructor message unchanged to UnlockFailure.
 */
package ai.quavoria.android.sdk.api

sealed class UnlockSdkError(errorMessage: String) : UnlockFailure(errorMessage)
