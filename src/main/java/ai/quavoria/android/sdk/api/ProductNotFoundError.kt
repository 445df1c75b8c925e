/*
 * Payment failure naming the managed product id that was not found in the Google Play Console.
 */
package ai.quavoria.android.sdk.api

data class ProductNotFoundError(val managedProductId: String) : UnlockPaymentFailure("No managed product $managedProductId found in the Google Play Console")
