/*
 * create ignores the requested class except for a check. It returns the single QuavoRiaViewModel
 * held by the lazy, built on the first call, and fails fast through require when that instance is
 * not of the requested type, since the cast itself is unchecked.
 */
package ai.quavoria.android.sdk.impl

import app.unlock.QuavoRiaViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

internal class UnlockViewModelFactory(
    private val viewModelLazy: Lazy<QuavoRiaViewModel>,
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val viewModel = viewModelLazy.value
        failFastOnWrongClass(modelClass, viewModel)
        return viewModel as T
    }

    private fun failFastOnWrongClass(modelClass: Class<*>, viewModel: Any) =
        require(modelClass.isInstance(viewModel)) {
            "Requested ViewModel type $modelClass is not ${viewModel.javaClass}"
        }
}
