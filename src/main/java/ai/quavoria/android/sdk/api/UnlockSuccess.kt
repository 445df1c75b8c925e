/*
 * Singleton success result that carries no data and is matched by identity.
 */
package ai.quavoria.android.sdk.api

object UnlockSuccess : UnlockResult()
