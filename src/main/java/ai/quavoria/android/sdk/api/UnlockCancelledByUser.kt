/*
 * Shared singleton failure, so it is matched by identity rather than field equality.
 */
package ai.quavoria.android.sdk.api

object UnlockCancelledByUser : UnlockFailure("Cancelled by user")
