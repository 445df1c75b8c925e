/*
 * Singleton unlock failure with a fixed message for a payment the user cancelled.
 */
package ai.quavoria.android.sdk.api

object PaymentCancelledByUser : UnlockFailure("Payment cancelled by user")
