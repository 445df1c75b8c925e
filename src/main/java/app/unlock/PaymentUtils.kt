/*
 * Turns Play Billing results into the app's payment failures and provides small helpers for the
 * unlock flow. throwIfBillingError throws a PaymentFailureException built by toPaymentFailure for
 * any result that is not OK. The serializers module lets maps of contextual Any values hold
 * Strings, Ints or Booleans, written and read as bare JSON primitives.
 */
package app.unlock

import ai.quavoria.android.sdk.api.BillingLibError
import ai.quavoria.android.sdk.api.PaymentCancelledByUser
import app.billing.PaymentFailureException
import app.logging.Logger
import ai.quavoria.android.sdk.impl.KoinHolder
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.modules.SerializersModule
import org.koin.core.Koin

/**
 * Returns the same instance typed as SharedFlow, which MutableSharedFlow extends.
 */
fun <T> MutableSharedFlow<T>.asSharedFlow(): SharedFlow<T> = this

/**
 * Looks up the Koin held by KoinHolder's application on every call instead of caching it.
 */
fun getKoin(): Koin {
    return KoinHolder.koinApplication.koin
}

/**
 * The one-argument forms of Logger's calls: a message and no throwable.
 */
fun Logger.logInfo(message: String) = logInfo(message, null)

fun Logger.logWarning(message: String) = logWarning(message, null)

internal object PaymentUtils {

    // Every logging forwarder passes a null throwable, so none of them attaches a stack trace.
    fun logVerbose(logger: Logger, message: String) = logger.logVerbose(message, null)

    fun logDebug(logger: Logger, message: String) = logger.logDebug(message, null)

    fun logInfo(logger: Logger, message: String) = logger.logInfo(message)

    fun logWarning(logger: Logger, message: String) = logger.logWarning(message)

    fun throwIfBillingError(result: BillingResult, productId: String) {
        // Any code other than OK throws, including USER_CANCELED; an OK result returns and does
        // nothing.
        if (result.responseCode != BillingResponseCode.OK) throw result.toPaymentFailure(productId)
    }

    // Because this is a member extension, it can be called on a BillingResult only inside
    // PaymentUtils or within its scope. USER_CANCELED becomes PaymentCancelledByUser with no
    // detail; every other code is kept in a BillingLibError together with its debug message and
    // the product id.
    fun BillingResult.toPaymentFailure(productId: String) = PaymentFailureException(
        when (responseCode) {
            BillingResponseCode.USER_CANCELED -> PaymentCancelledByUser
            else -> BillingLibError(responseCode, debugMessage, productId)
        }
    )

    fun describeBillingResult(result: BillingResult): String {
        return "BillingResult[responseCode: ${result.responseCode}, debugMessage: ${result.debugMessage}]"
    }

    fun createSerializersModule(): SerializersModule {
        return SerializersModule {
            contextual(String::class, String.serializer())
            contextual(Int::class, Int.serializer())
            contextual(Boolean::class, Boolean.serializer())
            // Map<String, @Contextual Any> looks its values up as Any
            contextual(Any::class, CustomVariableSerializer)
        }
    }

    /**
     * A custom variable's value, a String, an Int or a Boolean, as that JSON primitive.
     */
    private object CustomVariableSerializer : KSerializer<Any> {
        override val descriptor = PrimitiveSerialDescriptor("CustomVariable", PrimitiveKind.STRING)

        /**
         * Writes each value as its own JSON type, so "a" becomes a string, 3 a number and true a
         * boolean; a value that is neither a String nor an Int is cast to Boolean.
         */
        override fun serialize(encoder: Encoder, value: Any) = when (value) {
            is String -> encoder.encodeString(value)
            is Int -> encoder.encodeInt(value)
            else -> encoder.encodeBoolean(value as Boolean)
        }

        override fun deserialize(decoder: Decoder): Any {
            val value = (decoder as JsonDecoder).decodeJsonElement().jsonPrimitive
            // A quoted primitive stays a String, so "5" gives "5"; unquoted true or false gives a
            // Boolean; anything else is read as an Int, so 5 gives 5.
            return if (value.isString) value.content else value.booleanOrNull ?: value.int
        }
    }
}
