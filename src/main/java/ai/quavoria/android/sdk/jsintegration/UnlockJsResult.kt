/*
 * Holds a serializable unlock result carrying an optional debug message.
 */
package ai.quavoria.android.sdk.jsintegration

import kotlinx.serialization.Serializable

/**
 * The null default lets decoded input omit debugMsg entirely.
 */
@Serializable
data class UnlockJsResult(val debugMsg:String? = null)
