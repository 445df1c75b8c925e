/*
 * Serializable record pairing a product identifier with a purchase token and the app package name.
 */
package ai.quavoria.android.sdk.jsintegration

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseJsInfo(
    val productId: String,
    val purchaseToken: String,
    val appPackageName: String
)
