/*
 * Shows the unlock flow for one article. show builds a QuavoRiaData from the constructor settings
 * and returns UnlockSuccess when the filter accepts it; otherwise it opens a WebViewSheet and
 * suspends until the view model supplies a result. Dependencies come from the root scope of the
 * Koin given by sdkKoin. The view model is fetched at construction, so the factory lookup runs
 * then, while the filter is resolved on the first show. showAsync runs show in the activity's
 * lifecycle scope and passes the result to a callback.
 */
package ai.quavoria.android.sdk.impl

import app.unlock.QuavoRiaViewModel
import app.access.network.QuavoRiaFilter
import ai.quavoria.android.sdk.api.NoInternetConnection
import ai.quavoria.android.sdk.api.OnUnlockResult
import ai.quavoria.android.sdk.api.QuavoRia
import ai.quavoria.android.sdk.api.QuavoRiaData
import ai.quavoria.android.sdk.api.UnexpectedSdkError
import ai.quavoria.android.sdk.api.UnlockResult
import ai.quavoria.android.sdk.api.UnlockSuccess
import app.unlock.logInfo
import app.logging.Logger
import app.logging.LoggerHolder
import app.unlock.getKoin as sdkKoin
import app.coroutines.errors.WebViewSheet
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import java.util.Locale
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

internal class QuavoRiaUnlocker(
    private val activity: FragmentActivity,
    private val apiKey: String,
    private val userId: String?,
    private val quavoRiaUid: String,
    private val customVariables: List<Pair<String, Any>>?,
    private val language: Locale?,
) : QuavoRia, KoinComponent {
    private val logger: Logger = LoggerHolder.logger
    /**
     * Synchronized so concurrent first reads resolve a single factory; the binding is a Koin
     * factory, so each get would build a new one.
     */
    private val viewModelLazy: Lazy<UnlockViewModelFactory> =
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            getKoin().scopeRegistry.rootScope.get()
        }
    /**
     * Must stay below viewModelLazy, because initializers run in order and reading it earlier
     * would find it unset. The provider reuses a view model already in the activity's store, so
     * the factory builds one only the first time.
     */
    private val viewModel =
        ViewModelProvider(activity, viewModelFactory).get(QuavoRiaViewModel::class.java)
    private val quavoRiaFilter: QuavoRiaFilter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoin().scopeRegistry.rootScope.get<QuavoRiaFilter>()
    }

    private val viewModelFactory: UnlockViewModelFactory
        get() = viewModelLazy.value

    override suspend fun show(
        fragmentManager: FragmentManager,
        articleId: String,
    ): UnlockResult {
        // If neither userId nor ANDROID_ID is available, this throws outside the try below. So
        // it leaves show instead of becoming UnexpectedSdkError.
        val data = QuavoRiaData(
            apiKey,
            userId
                ?: Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
                ?: throw IllegalStateException("Unable to get ANDROID_ID"),
            quavoRiaUid,
            articleId,
            customVariables,
            language ?: Locale.getDefault(),
        )
        val result = try {
            if (quavoRiaFilter.check(data)) {
                UnlockSuccess
            } else {
                val tag = WebViewSheet::class.java.canonicalName
                // Skips opening a second sheet when one with this tag is already attached.
                if (fragmentManager.findFragmentByTag(tag) == null) {
                    WebViewSheet().show(fragmentManager, tag)
                }
                viewModel.awaitUnlock(data)
            }
        } catch (e: IOException) {
            NoInternetConnection(e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            UnexpectedSdkError(e)
        }
        logger.logInfo("Received unlock result: $result for $data")
        return result
    }

    override fun showAsync(
        fragmentManager: FragmentManager,
        articleId: String,
        onUnlockResult: OnUnlockResult,
    ) {
        // Runs only while the activity is started; if the activity is destroyed first, the
        // coroutine is cancelled and the callback is never called.
        activity.lifecycleScope.launchWhenStarted {
            onUnlockResult(show(fragmentManager, articleId))
        }
    }

    override fun getKoin(): Koin = sdkKoin()
}
