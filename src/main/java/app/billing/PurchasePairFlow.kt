package app.billing

import ai.quavoria.android.sdk.api.UnlockFailure
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A wrapper class for [Flow] of [Purchase] which allows to collect values as pairs of
 * [Purchase] and [UnlockFailure].
 */
internal class PurchasePairFlow(
    private val source: Flow<Purchase>,
) : Flow<Pair<Purchase?, UnlockFailure?>> {

    override suspend fun collect(collector: FlowCollector<Pair<Purchase?, UnlockFailure?>>) {

        // Each collect collects the source afresh. Every purchase is wrapped as (purchase, null),
        // so a merged stream shows which source fired by its null slot.
        source.collect(PurchaseCollector(collector))
    }

    private class PurchaseCollector(
        val collector: FlowCollector<Pair<Purchase?, UnlockFailure?>>,
    ) : FlowCollector<Purchase> {

        override suspend fun emit(value: Purchase) {

            collector.emit(Pair(value, null))
        }
    }
}
