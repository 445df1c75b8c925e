/*
 * Holds the product ID of one requested payment.
 */
package app.markers

internal data class PaymentRequest(
    val productId: String,
)
