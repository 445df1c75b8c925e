/*
 * Stand-in for Google Play billing (com.android.billingclient.api, library 3.x with billing-ktx),
 * which no registry here serves and whose billing service cannot run here: only the members that
 * BillingManager calls, in their 3.x shape. PlayBillingService holds what the service knows. It
 * answers unpaid: a billing flow ends USER_CANCELED with no purchase, unless a test's own call sets
 * PlayBillingService.payNextFlow.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

/**
 * The Play billing service: the products listed for the app, the purchases the user owns, and how
 * it answers a connection.
 */
object PlayBillingService {
    val products = mutableSetOf<String>()
    val purchases = mutableListOf<Purchase>()

    /** Only a test's own call sets it: the next billing flow pays. */
    @Volatile
    var payNextFlow = false

    /** The answer to a connection: a response code, or null when the service drops it. */
    var connectionResponse: Int? = BillingClient.BillingResponseCode.OK

    fun reset() {
        products.clear()
        purchases.clear()
        payNextFlow = false
        connectionResponse = BillingClient.BillingResponseCode.OK
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object SkuType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    var isReady = false
        private set

    /**
     * Calls the listener at once, inside this call; the Play library calls it later, once its
     * billing service has bound.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        val code = PlayBillingService.connectionResponse
            ?: return stateListener.onBillingServiceDisconnected()
        isReady = code == BillingResponseCode.OK
        stateListener.onBillingSetupFinished(BillingResult(code, "connection answered $code"))
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * Ignores skuType and still returns the purchases when not connected, where the Play library
     * returns no list.
     */
    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        Purchase.PurchasesResult(answer(BillingResponseCode.OK), PlayBillingService.purchases.toList())

    /**
     * Answers inside this call, not later as the Play library does, and removes the purchase even
     * when the client is not connected.
     */
    fun consumeAsync(params: ConsumeParams, consumeListener: ConsumeResponseListener) {
        val owned = PlayBillingService.purchases.removeAll { it.purchaseToken == params.purchaseToken }
        val code = if (owned) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        consumeListener.onConsumeResponse(answer(code), params.purchaseToken)
    }

    /**
     * Shows the purchase screen; its outcome reaches the PurchasesUpdatedListener later, on the main
     * thread, as with the Play store.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val sku = params.skuDetails.sku
        Handler(Looper.getMainLooper()).post {
            val code = when {
                sku !in PlayBillingService.products -> BillingResponseCode.ITEM_UNAVAILABLE
                PlayBillingService.purchases.any { it.sku == sku } -> BillingResponseCode.ITEM_ALREADY_OWNED
                !PlayBillingService.payNextFlow -> BillingResponseCode.USER_CANCELED
                else -> BillingResponseCode.OK
            }
            if (code == BillingResponseCode.OK) {
                PlayBillingService.payNextFlow = false
                val purchase = Purchase(sku, UUID.randomUUID().toString(), System.currentTimeMillis())
                PlayBillingService.purchases += purchase
                listener.onPurchasesUpdated(answer(code), mutableListOf(purchase))
            } else {
                listener.onPurchasesUpdated(answer(code), null)
            }
        }
        return answer(BillingResponseCode.OK)
    }

    /** A call on a client that is not connected fails with SERVICE_DISCONNECTED. */
    private fun answer(code: Int): BillingResult =
        if (isReady) BillingResult(code, "answered $code")
        else BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected")

    class Builder internal constructor() {
        private lateinit var listener: PurchasesUpdatedListener

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        // Does nothing here; in the Play library 3.x, build() throws unless this was called.
        fun enablePendingPurchases() = this

        fun build() = BillingClient(listener)
    }

    companion object {
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String) {
    override fun toString() = "BillingResult($responseCode, $debugMessage)"
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)

    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

data class Purchase(
    val sku: String,
    val purchaseToken: String,
    val purchaseTime: Long,
    val isAcknowledged: Boolean = false,
) {
    /**
     * Always PURCHASED here; the Play library reads the state from the purchase data, where it can
     * also be PENDING.
     */
    val purchaseState = PurchaseState.PURCHASED

    object PurchaseState {
        const val PURCHASED = 1
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?)
}

class SkuDetails(val sku: String) {
    override fun toString() = "SkuDetails($sku)"
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    class Builder internal constructor() {
        private var skus = listOf<String>()
        private var type = BillingClient.SkuType.INAPP

        fun setSkusList(skus: List<String>) = apply { this.skus = skus }

        fun setType(type: String) = apply { this.type = type }

        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

/** billing-ktx: the listed products among those asked for. */
suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult =
    SkuDetailsResult(
        BillingResult(BillingClient.BillingResponseCode.OK, "listed"),
        params.skusList.filter { it in PlayBillingService.products }.map { SkuDetails(it) },
    )

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder internal constructor() {
        private lateinit var skuDetails: SkuDetails

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private lateinit var purchaseToken: String

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
