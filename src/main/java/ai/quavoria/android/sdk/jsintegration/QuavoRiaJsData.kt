/*
 * Bundles keys, identifiers, custom variables, language and environment into one
 * kotlinx-serializable record.
 */
package ai.quavoria.android.sdk.jsintegration

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
internal data class QuavoRiaJsData(
    val apiKey: String,
    val userUid: String?,
    val quavoriaUid: String,
    val articleUid: String?,
    val customVariables: Map<String, @Contextual Any>,
    val language: String,
    val environment: String,
)
