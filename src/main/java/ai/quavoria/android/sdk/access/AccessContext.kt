/*
 * Serializable access flag that stays null when the field is absent.
 */
package ai.quavoria.android.sdk.access

import kotlinx.serialization.Serializable

@Serializable
data class AccessContext(
        val access: Boolean? = null,
)
