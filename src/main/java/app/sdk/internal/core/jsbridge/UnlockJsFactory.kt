/*
 * Turns every unlock report from the page into the one UnlockSuccess object, whatever the report
 * holds.
 */
package app.sdk.internal.core.jsbridge

import ai.quavoria.android.sdk.api.UnlockSuccess
import ai.quavoria.android.sdk.jsintegration.UnlockJsResult

internal class UnlockJsFactory {

    /**
     * The page reports an unlock only when it granted access; its debug message is only logged.
     */
    fun toUnlockSuccess(unlockJsResult: UnlockJsResult): UnlockSuccess = UnlockSuccess
}
