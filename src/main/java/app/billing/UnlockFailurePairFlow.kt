package app.billing

import ai.quavoria.android.sdk.api.UnlockFailure
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A wrapper class for [Flow] of [UnlockFailure] which allows to collect [UnlockFailure] without
 * a [Purchase] in a [Pair].
 */
internal class UnlockFailurePairFlow(
    private val source: Flow<UnlockFailure>,
) : Flow<Pair<Purchase?, UnlockFailure?>> {

    override suspend fun collect(collector: FlowCollector<Pair<Purchase?, UnlockFailure?>>) {

        source.collect(UnlockFailureCollector(collector))
    }

    private class UnlockFailureCollector(
        val collector: FlowCollector<Pair<Purchase?, UnlockFailure?>>,
    ) : FlowCollector<UnlockFailure> {

        override suspend fun emit(value: UnlockFailure) {

            // The purchase slot is always null, which tells merged collectors that this pair
            // carries a failure rather than a purchase.
            collector.emit(Pair(null, value))
        }
    }
}
