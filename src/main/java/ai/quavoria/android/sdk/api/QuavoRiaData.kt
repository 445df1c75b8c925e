/*
 * Bundles the API key, identifiers, optional custom variables and locale into one Parcelable value
 * that can be passed between Android components.
 */
package ai.quavoria.android.sdk.api

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.util.Locale

@Parcelize
internal data class QuavoRiaData(
    val apiKey: String,
    val userId: String?,
    val quavoRiaUid: String,
    val articleId: String?,
    val customVariables: List<Pair<String, Any>>?,
    val locale: Locale,
) : Parcelable
