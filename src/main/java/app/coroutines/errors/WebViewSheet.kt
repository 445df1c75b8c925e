/*
 * Shows a bottom sheet dialog that wraps an inflated layout and shares an activity-scoped view
 * model with its host. The sheet closes itself once the view model delivers its next unlock
 * result. Errors raised in its coroutines or while configuring the sheet are logged, reported
 * through the view model as an UnexpectedSdkError, and end in dismissal. A user cancel is reported
 * to the view model from the activity's lifecycle scope.
 */
package app.coroutines.errors

import ai.quavoria.android.sdk.R
import ai.quavoria.android.sdk.api.UnexpectedSdkError
import ai.quavoria.android.sdk.impl.UnlockViewModelFactory
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import app.logging.LoggerHolder
import app.unlock.QuavoRiaViewModel
import app.unlock.getKoin as getSdkKoin
import app.unlock.logWarning
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

class WebViewSheet : BottomSheetDialogFragment(), KoinComponent {

    private val logger = LoggerHolder.logger

    /**
     * Resolved from the root scope of whatever Koin instance the overridden getKoin below returns,
     * on first access only.
     */
    private val viewModelFactory: UnlockViewModelFactory by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoin().scopeRegistry.rootScope.get<UnlockViewModelFactory>()
    }

    // Shared with the hosting activity, created through the injected factory
    private val viewModel: QuavoRiaViewModel by activityViewModels { viewModelFactory }

    @JvmField
    internal val onError: (Throwable) -> Unit = {
       logger.logError("Unexpected error occurred, reporting to SW public api: ", it)
       viewModel.emitSdkError(UnexpectedSdkError(it))
       dismiss()
    }

    /**
     * Lazy so the handler is joined to lifecycleScope on first use in onCreate; any uncaught
     * exception in coroutines launched here ends in onError.
     */
    private val scope by lazy {
        lifecycleScope + CoroutineExceptionHandler { _, throwable -> onError(throwable) }
    }

    override fun onCancel(dialog: DialogInterface) {
        logger.logWarning("QuavoRia UI is prematurely dismissed by the user!")
        // Uses the activity's scope because the sheet itself is going away; launchWhenStarted
        // holds the emission until the activity is started.
        requireActivity().lifecycleScope.launchWhenStarted {
            viewModel.emitCancelled()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scope.launch {
            // The block runs only while the fragment is at least STARTED, so dismiss is not called
            // from a stopped state.
            whenStarted {
                viewModel.awaitNextUnlockResult()
                dismiss()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_web_view_fragment_wrapper, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        try {
            // The cast throws if the dialog is not a BottomSheetDialog, and the catch routes that
            // to onError; skipCollapsed makes a drag down skip the collapsed state.
            val behavior = (dialog as BottomSheetDialog).behavior
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.skipCollapsed = true
        } catch (exception: Exception) {
           onError(exception)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (requireDialog() as BottomSheetDialog).setDismissWithAnimation(true)
    }

    // Resolves dependencies from the SDK's own Koin instance
    override fun getKoin(): Koin = getSdkKoin()

    companion object
}
