/*
 * Sealed failure category that passes its message straight to UnlockFailure.
 */
package ai.quavoria.android.sdk.api

sealed class UnlockPaymentFailure(errorMessage: String) : UnlockFailure(errorMessage)
