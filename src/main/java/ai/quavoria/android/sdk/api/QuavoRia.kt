/*
 * Shows an article's unlock flow, either suspending for the result or handing it to a callback.
 */
package ai.quavoria.android.sdk.api

import androidx.fragment.app.FragmentManager

interface QuavoRia {
    suspend fun show(fragmentManager: FragmentManager, articleId: String): UnlockResult

    fun showAsync(fragmentManager: FragmentManager, articleId: String, onUnlockResult: OnUnlockResult)
}
