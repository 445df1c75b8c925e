/*
 * Each test sets up PlayBillingService before show(), lets the page ask for a payment, and checks
 * the error or the purchase that follows.
 */
package ai.quavoria.android.sdk

import ai.quavoria.android.sdk.api.BillingLibError
import ai.quavoria.android.sdk.api.BillingServiceDisconnectedError
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.PlayBillingService
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** BillingManager's other branches, each reached from the page's payment request. */
@RunWith(RobolectricTestRunner::class)
class BillingBranchesTest {
    /**
     * A new rig per test: its init resets PlayBillingService, which is one object for the whole
     * JVM.
     */
    private val rig = SdkRig()

    @After
    fun close() = rig.close()

    @Test
    fun failingConnectionGivesBillingLibError() {
        // BillingClient here reports setup with this code and stays not ready.
        PlayBillingService.connectionResponse = BillingResponseCode.BILLING_UNAVAILABLE
        val result = rig.show("paid-1")

        rig.page().requestPaymentStartJson("""{"productId":"premium"}""")

        val error = rig.await(result) as BillingLibError
        assertEquals(BillingResponseCode.BILLING_UNAVAILABLE, error.responseCode)
        // The tag names the step that failed, here the connection.
        assertEquals("connecting", error.tag)
    }

    @Test
    fun droppedConnectionGivesBillingServiceDisconnectedError() {
        // Null makes startConnection call onBillingServiceDisconnected instead of reporting setup.
        PlayBillingService.connectionResponse = null
        val result = rig.show("paid-1")

        rig.page().requestPaymentStartJson("""{"productId":"premium"}""")

        assertEquals(BillingServiceDisconnectedError, rig.await(result))
    }

    @Test
    fun ownedAcknowledgedPurchaseIsConsumedBeforeANewFlow() {
        PlayBillingService.products += "premium"
        // "premium" is already owned, so a flow for it would end ITEM_ALREADY_OWNED; only after
        // the old purchase is consumed can the flow pay.
        PlayBillingService.purchases += Purchase("premium", "old-token", 0, isAcknowledged = true)
        PlayBillingService.payNextFlow = true
        rig.show("paid-1")

        rig.page().requestPaymentStartJson("""{"productId":"premium"}""")

        val webView = rig.webView()
        rig.await { shadowOf(webView).lastEvaluatedJavascript.takeIf { it.startsWith("onPaymentCompletedInNative") } }
        // single() holds only if "old-token" was removed and exactly one new purchase, with a
        // fresh UUID token, was added.
        assertNotEquals("old-token", PlayBillingService.purchases.single().purchaseToken)
    }
}
