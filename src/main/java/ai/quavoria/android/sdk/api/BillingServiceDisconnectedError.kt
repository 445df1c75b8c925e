/*
 * Singleton payment failure with a fixed message for a lost billing-service connection.
 */
package ai.quavoria.android.sdk.api

object BillingServiceDisconnectedError: UnlockPaymentFailure(
    "Connection to billing service is disconnected: app will try to reconnect on next payment attempt")
