/*
 * Public data class holding one error message, forwarded unchanged to JsError.
 */
package ai.quavoria.android.sdk.api

data class UnexpectedJsError(override val errorMessage: String) : JsError(errorMessage)
