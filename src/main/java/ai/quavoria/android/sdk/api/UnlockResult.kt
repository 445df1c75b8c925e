/*
 * Sealed root, so when-expressions over results can be checked for exhaustiveness.
 */
package ai.quavoria.android.sdk.api

sealed class UnlockResult
