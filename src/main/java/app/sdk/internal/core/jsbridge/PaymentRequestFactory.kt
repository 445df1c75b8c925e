/*
 * Turns the page's payment request into an internal PaymentRequest by carrying over its productId
 * alone.
 */
package app.sdk.internal.core.jsbridge

import ai.quavoria.android.sdk.jsintegration.PaymentJsRequest
import app.markers.PaymentRequest

internal class PaymentRequestFactory {

    fun decode(paymentJsRequest: PaymentJsRequest): PaymentRequest =
        PaymentRequest(productId = paymentJsRequest.productId)
}
