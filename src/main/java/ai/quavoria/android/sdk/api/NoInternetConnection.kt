/*
 * Unlock failure that keeps the underlying IOException behind a fixed connection message.
 */
package ai.quavoria.android.sdk.api

import java.io.IOException

data class NoInternetConnection(val e: IOException) : UnlockFailure("Unable to connect to the server")
