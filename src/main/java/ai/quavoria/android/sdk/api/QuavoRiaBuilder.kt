/*
 * Collects configuration through chained setters and turns it into a QuavoRiaUnlocker bound to the
 * given activity. Each setter stores its value in a private nullable field and returns the same
 * builder, so calls can come in any order and a later call overwrites an earlier one. build
 * requires the api key and id, throwing IllegalArgumentException if either is unset, and passes
 * the other values through as null when they were never set.
 */
package ai.quavoria.android.sdk.api

import ai.quavoria.android.sdk.impl.QuavoRiaUnlocker
import androidx.fragment.app.FragmentActivity
import java.util.Locale

class QuavoRiaBuilder(private val activity: FragmentActivity) {
    private var _apiKey: String? = null
    private var _quavoRiaUid: String? = null
    private var _userId: String? = null
    private var _customVariables: List<Pair<String, Any>>? = null
    private var _language: Locale? = null

    fun setApiKey(apiKey: String): QuavoRiaBuilder {
        _apiKey = apiKey
        return  this
    }

    fun setQuavoRiaUid(quavoRiaUid: String): QuavoRiaBuilder {
        _quavoRiaUid = quavoRiaUid
        return this
    }

    fun setLanguage(language: Locale): QuavoRiaBuilder {
        _language = language
        return this
    }

    /**
     * Only String, Boolean and Int values pass; a single other type, such as a Long 5L, fails the
     * whole call and leaves previously stored variables unchanged.
     */
    fun setCustomVariables(vararg variables: Pair<String, Any>): QuavoRiaBuilder {
        val unsupportedVariables = variables
            .filter { !(it.second is String || it.second is Boolean || it.second is Int)}
            .map { "key ${it.first} value ${it.second} (type ${it.second.javaClass.canonicalName})" }
        if (unsupportedVariables.isEmpty()) {
            _customVariables = variables.toList()
            return this
        } else {
            throw IllegalArgumentException("Illegal extra variables: $unsupportedVariables")
        }
    }

    fun setUserId(userId: String): QuavoRiaBuilder {
        _userId = userId
        return this
    }

    /**
     * apiKey and quavoRiaUid are required; userId, custom variables and language may stay null.
     */
    fun build(): QuavoRia {
        // Arguments are evaluated in order, so a missing api key is reported before a missing id.
        return QuavoRiaUnlocker(
            activity = activity,
            apiKey = _apiKey ?: throw IllegalArgumentException("Please provide a QuavoRia api key"),
            userId = _userId,
            quavoRiaUid = _quavoRiaUid ?: throw IllegalArgumentException("Please provide a QuavoRia id"),
            customVariables = _customVariables,
            language = _language)
    }
}
