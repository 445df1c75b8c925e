/*
 * Holds one isolated Koin application loaded with the module from KoinModules.
 */
package ai.quavoria.android.sdk.impl

import org.koin.dsl.koinApplication

internal object KoinHolder {
    val koinApplication = koinApplication {
        modules(KoinModules.koinModule)
    }
}
