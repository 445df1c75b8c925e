/*
 * Configures a Ktor client so that every request gets the shared request defaults, and request and
 * response bodies are converted to and from JSON by a kotlinx serializer.
 */
package app.access.network

import io.ktor.client.HttpClientConfig
import io.ktor.client.features.defaultRequest
import io.ktor.client.features.json.JsonFeature

internal object HttpClientSetup : (HttpClientConfig<*>) -> Unit {
    override fun invoke(config: HttpClientConfig<*>) {
        config.apply {
            this.defaultRequest(RequestDefaults.config)

            this.install(JsonFeature, KotlinxSerializerConfig)
        }
    }
}
