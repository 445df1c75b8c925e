/*
 * Serializable error record holding a message and an optional tag, which defaults to null.
 */
package ai.quavoria.android.sdk.jsintegration

import kotlinx.serialization.Serializable

@Serializable
internal data class UnlockJsError(
    val errorMsg: String,
    val tag: String? = null,
)
