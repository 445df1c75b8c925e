package ai.quavoria.android.sdk.impl

import app.unlock.QuavoRiaViewModel
import app.access.network.AccessChecker
import app.access.network.QuavoRiaFilter
import org.koin.dsl.module

object KoinModules {
    val koinModule = module {
        // AccessChecker is an object, so every lookup returns that same instance.
        factory<QuavoRiaFilter> { AccessChecker }
        factory { QuavoRiaViewModel() }
        // The lazy defers creating QuavoRiaViewModel until the factory's create runs.
        factory { UnlockViewModelFactory(lazy { get<QuavoRiaViewModel>() }) }
    }
}
