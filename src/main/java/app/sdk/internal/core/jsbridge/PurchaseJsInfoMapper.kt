/*
 * Builds the record the page gets after a purchase: the billing sku becomes productId and the
 * token passes unchanged. The app id comes from the caller, not the purchase, and the tests expect
 * the host's package name there.
 */
package app.sdk.internal.core.jsbridge

import ai.quavoria.android.sdk.jsintegration.PurchaseJsInfo
import com.android.billingclient.api.Purchase

internal class PurchaseJsInfoMapper {

    /**
     * What the page needs to verify the purchase: its product, its token and the app it was made in.
     */
    fun toPurchaseJsInfo(purchase: Purchase, hostApplicationId: String): PurchaseJsInfo =
        PurchaseJsInfo(
            productId = purchase.sku,
            purchaseToken = purchase.purchaseToken,
            appPackageName = hostApplicationId,
        )
}
