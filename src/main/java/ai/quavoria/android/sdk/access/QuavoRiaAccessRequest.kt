/*
 * Serializable access request payload whose Any-typed custom variable values are Contextual, so
 * each runtime type needs a registered serializer.
 */
package ai.quavoria.android.sdk.access

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class QuavoRiaAccessRequest(
    val apiKey: String,
    val userUid: String?,
    val quavoriaUid: String,
    val articleUid: String?,
    val customVariables: Map<String, @Contextual Any> = emptyMap(),
    val referrer: String = "mobile_app"
)
