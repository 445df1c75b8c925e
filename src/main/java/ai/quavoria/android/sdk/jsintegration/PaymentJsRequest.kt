/*
 * Serializable request carrying one product identifier, which kotlinx.serialization encodes and
 * decodes by its property name.
 */
package ai.quavoria.android.sdk.jsintegration

import kotlinx.serialization.Serializable

@Serializable
data class PaymentJsRequest(
    val productId: String,
)
