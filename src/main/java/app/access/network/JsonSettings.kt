/*
 * Sets JSON options: unknown keys are skipped instead of failing, fields with default values are
 * still encoded, and PaymentUtils supplies the serializers module.
 */
package app.access.network

import app.unlock.PaymentUtils
import kotlinx.serialization.json.JsonBuilder

internal object JsonSettings : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.apply {
            this.ignoreUnknownKeys = true
            this.encodeDefaults = true
            this.serializersModule = PaymentUtils.createSerializersModule()
        }
    }
}
