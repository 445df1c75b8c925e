/*
 * Gives the JSON feature a kotlinx serializer for request and response bodies.
 */
package app.access.network

import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import kotlinx.serialization.json.Json

internal object KotlinxSerializerConfig : (JsonFeature.Config) -> Unit {
    override fun invoke(config: JsonFeature.Config) {
        config.apply {
            this.serializer = KotlinxSerializer(
                Json(
                    from = KotlinxSerializer.DefaultJson,
                    builderAction = JsonSettings
                )
            )
        }
    }
}
