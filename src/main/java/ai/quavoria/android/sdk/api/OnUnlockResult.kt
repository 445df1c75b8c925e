/*
 * Callback for an UnlockResult; operator invoke lets callers call it like a function.
 */
package ai.quavoria.android.sdk.api

interface OnUnlockResult {
    operator fun invoke(unlockResult: UnlockResult)
}
