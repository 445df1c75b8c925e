/*
 * Sealed base of failure results, carrying an errorMessage that subclasses may override.
 */
package ai.quavoria.android.sdk.api

sealed class UnlockFailure(open val errorMessage: String) : UnlockResult()
