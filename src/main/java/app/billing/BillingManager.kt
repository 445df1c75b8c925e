/*
 * Wraps a Play Billing BillingClient so that buying and consuming one in-app product can be called
 * as suspend functions. Each entry point, purchaseProduct or consumePendingPurchase, builds a new
 * client into billingClientOrNull, connects, looks up an owned purchase, and in finally ends the
 * connection and clears the field. Every billing call reads the client through the billingClient
 * getter, so the public helpers work only while one of those entry points has a client set.
 * Listener objects resume the suspended coroutines, and purchase outcomes arrive through
 * PurchasesListener, which emits onto purchaseFlow or unlockFailures; launchBillingFlow merges
 * both and waits for the first matching pair.
 */
package app.billing

import ai.quavoria.android.sdk.api.BillingServiceDisconnectedError
import ai.quavoria.android.sdk.api.ProductNotFoundError
import ai.quavoria.android.sdk.api.UnexpectedPaymentError
import ai.quavoria.android.sdk.api.UnlockFailure
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.logging.LoggerHolder
import app.unlock.PaymentUtils
import app.unlock.PaymentUtils.toPaymentFailure
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.querySkuDetails
import java.util.Date
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flattenMerge
import kotlinx.coroutines.flow.flowOf

/**
 * activity supplies the context for building the client, the host for the billing UI, and the
 * lifecycle scope used to emit listener results.
 */
class BillingManager(
    private val activity: FragmentActivity
) {

    private val logger = LoggerHolder.logger

    /**
     * Non-null only between the builder call and the finally block of an entry point.
     */
    private var billingClientOrNull: BillingClient? = null

    /**
     * Throws PaymentFailureException with UnexpectedPaymentError when no client is set, so a
     * billing call made outside an entry point fails as a payment failure.
     */
    private val billingClient: BillingClient
        get() = billingClientOrNull
            ?: throw PaymentFailureException(
                UnexpectedPaymentError(null, "No billingClient is initialized")
            )

    private fun disconnect() {
        PaymentUtils.logVerbose(logger, "releasing billingClient connection")
        billingClient.endConnection()
    }

    /**
     * Returns at once if the client is already ready, so calling connect again on a live client
     * does not open a second connection.
     */
    private suspend fun connect() {
        if (billingClient.isReady) {
            PaymentUtils.logVerbose(
                logger,
                "billingClient connection is already established - doing nothing"
            )

            return
        }

        // Suspends until ConnectionListener resumes with success or a failure; cancelling the
        // caller cancels this wait.
        suspendCancellableCoroutine<Unit> { continuation ->
            billingClient.startConnection(ConnectionListener(continuation, this))
        }
    }

    suspend fun consumePendingPurchase(productId: String) {
        try {
            PaymentUtils.logVerbose(logger, "initializing billingClient")

            // A new client is built on every call and registered with purchasesListener, so
            // purchase updates from any client reach the same shared flows.
            billingClientOrNull = BillingClient.newBuilder(activity)
                .setListener(purchasesListener)
                .enablePendingPurchases()
                .build()

            connect()

            // Only a PURCHASED in-app purchase for exactly this product id counts; pending ones
            // are ignored.
            val purchase = queryOwnedPurchase(productId)

            if (purchase == null) {
                PaymentUtils.logWarning(
                    logger,
                    "Can't handle/consume $productId - no consumed payment found"
                )
                // Returning here still runs the finally block, so the connection is released even
                // when nothing was consumed.
                return
            }

            PaymentUtils.logDebug(
                logger,
                "Client-side handling/consumption of purchase from ${Date(purchase.purchaseTime)} " +
                    "for product id $productId : $purchase"
            )

            consumePurchase(purchase)
        } finally {
            // endConnection must run before the field is cleared, because disconnect reads the
            // client through the getter, which throws once it is null.
            disconnect()
            billingClientOrNull = null
        }
    }

    /**
     * Ensures there is no acknowledged product of type [productId]:
     * - if purchase is not acknowledged - returns it
     * - if purchase is acknowledged - consumes it and launch billing flow for a new product
     *
     * Cleanups up billingClient after purchase is finished
     */
    suspend fun purchaseProduct(productId: String): Purchase {
        try {
            PaymentUtils.logVerbose(logger, "initializing billingClient")

            billingClientOrNull = BillingClient.newBuilder(activity)
                .setListener(purchasesListener)
                .enablePendingPurchases()
                .build()

            connect()

            val ownedPurchase = queryOwnedPurchase(productId)

            // Three cases: no owned purchase goes straight to a new purchase; an acknowledged one
            // is consumed first and then a new purchase is launched; an unacknowledged one is
            // returned as is and no billing flow starts.
            if (ownedPurchase != null) {
                if (ownedPurchase.isAcknowledged) {
                    PaymentUtils.logWarning(
                        logger,
                        "Acknowledged, but not consumed purchase " +
                            "from ${Date(ownedPurchase.purchaseTime)}" +
                            " for product id $productId found : $ownedPurchase"
                    )
                    consumePurchase(ownedPurchase)
                } else {
                    PaymentUtils.logWarning(
                        logger,
                        "Not acknowledged purchase from ${Date(ownedPurchase.purchaseTime)}" +
                            " for product id $productId found : $ownedPurchase"
                    )
                    return ownedPurchase
                }
            }

            val skuDetails = fetchSkuDetails(productId)

            return launchBillingFlow(skuDetails)
        } finally {
            disconnect()
            billingClientOrNull = null
        }
    }

    /**
     * suspendCoroutine is not cancellable, so this waits until ConsumeListener reports the result
     * even if the caller is cancelled.
     */
    suspend fun consumePurchase(purchase: Purchase) {
        val consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

        PaymentUtils.logVerbose(logger, "starting consumption of purchase: $purchase")

        suspendCoroutine<Unit> { continuation ->
            billingClient.consumeAsync(
                consumeParams,
                ConsumeListener(continuation, this, purchase)
            )
        }
    }

    /**
     * Queries the owned (purchased) purchase of the specified [productId], if any.
     */
    private suspend fun queryOwnedPurchase(productId: String): Purchase? =
        withContext(IO) {
            // queryPurchases is a blocking call on the client, so it runs on the IO dispatcher.
            val response = billingClient.queryPurchases(SkuType.INAPP)

            // A null purchases list yields null; when several purchases match, the first one in
            // the list is returned.
            response.purchasesList
                ?.find { it.sku == productId && it.purchaseState == Purchase.PurchaseState.PURCHASED }
        }

    /**
     * Fetches the SkuDetails of the [productId].
     */
    suspend fun fetchSkuDetails(productId: String): SkuDetails {
        val skuDetailsParamsBuilder = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(productId))
            .setType(SkuType.INAPP)

        val skuDetailsResult = withContext(IO) {
            billingClient.querySkuDetails(skuDetailsParamsBuilder.build())
        }

        PaymentUtils.logInfo(
            logger,
            "received SDK details of $productId, result: " +
                "${PaymentUtils.describeBillingResult(skuDetailsResult.billingResult)}, " +
                "skuDetails: ${skuDetailsResult.skuDetailsList}"
        )

        // A billing error throws here, before the details list is looked at.
        PaymentUtils.throwIfBillingError(skuDetailsResult.billingResult, "fetching product details")

        // Only one SKU is requested, so the first entry is the product; a null or empty list
        // becomes ProductNotFoundError.
        return skuDetailsResult.skuDetailsList?.firstOrNull()
            ?: throw PaymentFailureException(ProductNotFoundError(productId))
    }

    suspend fun launchBillingFlow(
        skuDetails: SkuDetails
    ): Purchase {

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()

        val flowResult = billingClient.launchBillingFlow(activity, billingFlowParams)
        PaymentUtils.logInfo(
            logger,
            "billing flow launched for item: ${skuDetails.sku}, " +
                "result: ${PaymentUtils.describeBillingResult(flowResult)}"
        )
        // Any response other than OK means the billing UI did not start, so no result will arrive
        // on the flows and the call fails at once.
        if (flowResult.responseCode != BillingClient.BillingResponseCode.OK) {
            throw flowResult.toPaymentFailure("launching billing")
        }

        // Both shared flows are merged into one stream of purchase and failure pairs, so whichever
        // side emits first ends the wait.
        val purchasesFlow = flowOf(
            PurchasePairFlow(purchaseFlow),
            UnlockFailurePairFlow(unlockFailures),
        )
            .flattenMerge()

        // first() suspends until PurchaseFlow lets one pair through, then stops collecting the
        // merged flows.
        val (purchase, error) = PurchaseFlow(purchasesFlow, skuDetails).first()
        PaymentUtils.logDebug(
            logger,
            "payment process for ${skuDetails.sku} finished with purchase: $purchase, error: $error"
        )
        if (purchase != null) {
            return purchase
        } else {
            // error cannot be null here: PurchaseFlow passes a pair only when it has an error or a
            // matching purchase, so a pair with no purchase must carry an error.
            throw PaymentFailureException(error!!)
        }
    }

    /**
     * Resumes [continuation] once the billingClient connection is established,
     * or with a failure when the setup fails or the service disconnects.
     * No retries are made.
     */
    private class ConnectionListener(
        private val continuation: CancellableContinuation<Unit>,
        private val manager: BillingManager
    ) : BillingClientStateListener {

        override fun onBillingSetupFinished(result: BillingResult) {
            PaymentUtils.logVerbose(
                manager.logger,
                "establishing billingClient connection: " +
                    PaymentUtils.describeBillingResult(result)
            )
            // Only OK counts as connected; any other setup code resumes the waiting connect with a
            // PaymentFailureException built from the result.
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                continuation.resume(Unit)
            } else {
                continuation.resumeWithException(
                    result.toPaymentFailure("connecting")
                )
            }
        }

        override fun onBillingServiceDisconnected() {
            manager.logger.apply {
                logVerbose(
                    "billingClient connection is disconnected: it will re-connect on next connect invocation",
                    null
                )
            }
            // No reconnection is tried; the waiting caller gets BillingServiceDisconnectedError
            // instead.
            continuation.resumeWithException(
                PaymentFailureException(BillingServiceDisconnectedError)
            )
        }
    }

    private class ConsumeListener(
        private val continuation: Continuation<Unit>,
        private val manager: BillingManager,
        private val purchase: Purchase
    ) : ConsumeResponseListener {

        override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
            PaymentUtils.logVerbose(
                manager.logger,
                "Consuming purchase $purchase , result: ${PaymentUtils.describeBillingResult(billingResult)}"
            )

            // The purchaseToken argument is not used; the stored purchase is used for logging
            // only.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                continuation.resume(Unit)
            } else {
                continuation.resumeWithException(
                    billingResult.toPaymentFailure("consuming")
                )
            }
        }
    }

    /**
     * Shared by every call on this manager; MutableSharedFlow() has no replay, so an emit made
     * while nothing is collecting is not kept.
     */
    val purchaseFlow: MutableSharedFlow<Purchase> = MutableSharedFlow()
    /**
     * Carries failures reported by PurchasesListener to the launchBillingFlow that is waiting.
     */
    val unlockFailures: MutableSharedFlow<UnlockFailure> = MutableSharedFlow()

    private val purchasesListener: PurchasesUpdatedListener = PurchasesListener()

    /**
     * Turns billing callbacks into emissions on purchaseFlow or unlockFailures, the only way
     * launchBillingFlow learns the result.
     */
    inner class PurchasesListener : PurchasesUpdatedListener {

        // Runs as a plain callback and cannot suspend, so results are emitted from coroutines
        // started in the activity's lifecycle scope.
        override fun onPurchasesUpdated(
            billingResult: BillingResult,
            purchases: MutableList<Purchase>?
        ) {
            try {
                PaymentUtils.logVerbose(
                    logger,
                    "listener received update purchase: " +
                        "${PaymentUtils.describeBillingResult(billingResult)}, purchases: $purchases"
                )

                // An OK result with a null list emits nothing, so launchBillingFlow keeps
                // waiting.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (purchases == null) {
                        PaymentUtils.logWarning(
                            logger,
                            "received Purchase update with empty purchases list - doing nothing..."
                        )
                        return
                    }

                    // launchWhenCreated holds emission until the activity is at least CREATED;
                    // each purchase in the list is emitted separately, and PurchaseFlow later
                    // drops those for other SKUs.
                    activity.lifecycleScope.launchWhenCreated {
                        purchases.forEach { purchase ->
                            purchaseFlow.emit(purchase)
                        }
                    }
                } else {
                    // A non-OK result is thrown only so the catch below can route it onto
                    // unlockFailures as an UnlockFailure.
                    throw billingResult.toPaymentFailure("recieving payment result")
                }
            } catch (paymentFailure: PaymentFailureException) {
                // Only PaymentFailureException is caught; any other exception leaves the callback.
                activity.lifecycleScope.launchWhenCreated {
                    unlockFailures.emit(paymentFailure.paymentFailure)
                }
            }
        }
    }

    /**
     * Delegates to source but overrides collect so that a waiting purchase ignores purchases for
     * other SKUs; for example, while waiting on SKU b, a purchase for SKU a is dropped, but any
     * failure passes through whatever SKU it concerns.
     */
    private class PurchaseFlow(
        private val source: Flow<Pair<Purchase?, UnlockFailure?>>,
        private val skuDetails: SkuDetails,
    ) : Flow<Pair<Purchase?, UnlockFailure?>> by source {
        override suspend fun collect(collector: FlowCollector<Pair<Purchase?, UnlockFailure?>>) {
            source.collect { (purchase, error) ->
                if (error != null || (purchase != null && purchase.sku == skuDetails.sku)) {
                    collector.emit(purchase to error)
                }
            }
        }
    }
}
