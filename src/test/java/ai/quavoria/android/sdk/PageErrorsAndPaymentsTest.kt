/*
 * Plays the page's side through NativeApp: error reports with each tag, and payment requests whose
 * outcome depends on PlayBillingService. payForPremium() gives the paid tests show()'s pending
 * result, the page, and the purchase record the SDK handed the page. A test can then answer with
 * an unlock or an error and check what was consumed.
 */
package ai.quavoria.android.sdk

import ai.quavoria.android.sdk.api.PaymentCancelledByUser
import ai.quavoria.android.sdk.api.PaymentCompletionJsError
import ai.quavoria.android.sdk.api.PaymentStartJsError
import ai.quavoria.android.sdk.api.ProductNotFoundError
import ai.quavoria.android.sdk.api.UnexpectedJsError
import ai.quavoria.android.sdk.api.UnlockResult
import ai.quavoria.android.sdk.api.UnlockSuccess
import ai.quavoria.android.sdk.api.UnrecoverableJsError
import app.markers.JsBridgeCallbacks
import com.android.billingclient.api.PlayBillingService
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page's errors, and payments through the billing stand-in. */
@RunWith(RobolectricTestRunner::class)
class PageErrorsAndPaymentsTest {
    private val rig = SdkRig()

    @After
    fun close() = rig.close()

    @Test
    fun eachPageErrorTagEndsShowWithItsError() {
        // Each report tag maps to its own error class; "Other" gives UnexpectedJsError.
        val expected = mapOf(
            "PaymentStart" to PaymentStartJsError("failed"),
            "PaymentCompletion" to PaymentCompletionJsError("failed"),
            "UnrecoverableError" to UnrecoverableJsError("failed"),
            "Other" to UnexpectedJsError("failed"),
        )
        for ((tag, error) in expected) {
            val result = rig.show("paid-1")
            rig.page().reportUnlockErrorJson("""{"errorMsg":"failed","tag":"$tag"}""")
            assertEquals(error, rig.await(result))
            // Waiting for the sheet to close keeps the next show() from finding the previous sheet
            // through rig.sheet.
            rig.awaitSheetGone()
        }
    }

    @Test
    fun paidPurchaseGoesToThePageAndTheUnlockConsumesIt() {
        val (result, page, purchase) = payForPremium()

        assertEquals("premium", purchase.getString("productId"))
        // The package name comes from the host app, not from the purchase.
        assertEquals(rig.activity.packageName, purchase.getString("appPackageName"))
        assertEquals(PlayBillingService.purchases.single().purchaseToken, purchase.getString("purchaseToken"))
        // "{}" is enough, since UnlockJsFactory ignores what the report holds.
        page.reportUnlockResultJson("{}")
        assertEquals(UnlockSuccess, rig.await(result))
        // The list is empty only if the unlock consumed the purchase by its token.
        assertTrue(PlayBillingService.purchases.isEmpty())
    }

    @Test
    fun alreadyConsumedErrorAfterAPaymentConsumesThePurchase() {
        val (result, page) = payForPremium()

        page.reportUnlockErrorJson("""{"errorMsg":"This purchase was already consumed","tag":"UnrecoverableError"}""")

        // The second argument is true here, unlike the plain "failed" errors above, and the
        // purchase is still consumed.
        assertEquals(UnrecoverableJsError("This purchase was already consumed", true), rig.await(result))
        assertTrue(PlayBillingService.purchases.isEmpty())
    }

    @Test
    fun unpaidFlowAndUnlistedProductEndShowWithTheirFailure() {
        PlayBillingService.products += "premium"
        val unpaid = rig.show("paid-1")
        rig.page().requestPaymentStartJson("""{"productId":"premium"}""")
        // "premium" is listed but payNextFlow is false, so the flow ends USER_CANCELED and no
        // purchase is added.
        assertEquals(PaymentCancelledByUser, rig.await(unpaid))
        assertTrue(PlayBillingService.purchases.isEmpty())

        rig.awaitSheetGone()
        val unlisted = rig.show("paid-1")
        rig.page().requestPaymentStartJson("""{"productId":"unlisted"}""")
        // "unlisted" was never added to products, so the billing code finds no sku for it, and the
        // error names the product.
        assertEquals(ProductNotFoundError("unlisted"), rig.await(unlisted))
    }

    /**
     * Opens the paywall, whose page pays for premium (this test's own call makes the flow pay):
     * show()'s result, the page, and the purchase that the SDK then handed the page.
     */
    private fun payForPremium(): Triple<() -> UnlockResult?, JsBridgeCallbacks, JSONObject> {
        PlayBillingService.products += "premium"
        // The flow pays once and then clears payNextFlow, giving one purchase with a random UUID
        // token.
        PlayBillingService.payNextFlow = true
        val result = rig.show("paid-1")
        val page = rig.page()
        page.requestPaymentStartJson("""{"productId":"premium"}""")
        val prefix = "onPaymentCompletedInNative(JSON.parse("
        val script = rig.await { shadowOf(rig.webView()).lastEvaluatedJavascript.takeIf { it.startsWith(prefix) } }
        // Example: onPaymentCompletedInNative(JSON.parse("{\"productId\":\"premium\",...}")) loses
        // its prefix and "))", nextValue() unquotes the string literal, and JSONObject parses the
        // JSON inside.
        val purchase = JSONObject(JSONTokener(script.removePrefix(prefix).removeSuffix("))")).nextValue() as String)
        return Triple(result, page, purchase)
    }
}
