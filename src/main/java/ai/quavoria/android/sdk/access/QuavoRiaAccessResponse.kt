/*
 * Serializable holder whose optional access context defaults to null when missing.
 */
package ai.quavoria.android.sdk.access

import kotlinx.serialization.Serializable

@Serializable
internal data class QuavoRiaAccessResponse(val context: AccessContext? = null)
