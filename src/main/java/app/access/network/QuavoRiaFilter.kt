/*
 * Declares one suspending yes-or-no check of a QuavoRiaData, awaited from a coroutine.
 */
package app.access.network

import ai.quavoria.android.sdk.api.QuavoRiaData

internal interface QuavoRiaFilter {

    /**
     * Java view of a Kotlin suspend call: returns the Boolean, or the coroutine-suspended marker.
     */
    suspend fun check(quavoRiaData: QuavoRiaData): Boolean
}
