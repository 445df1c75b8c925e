package app.markers

import ai.quavoria.android.sdk.api.QuavoRiaData
import ai.quavoria.android.sdk.jsintegration.QuavoRiaJsData

internal class QuavoRiaJsDataMapper {

    fun toJsData(domainData: QuavoRiaData): QuavoRiaJsData {

        return with(domainData) {
            // A null customVariables becomes an empty map. Only the locale's language is sent,
            // e.g. "en" for en_US.
            QuavoRiaJsData(
                apiKey = apiKey,
                userUid = userId,
                quavoriaUid = quavoRiaUid,
                articleUid = articleId,
                customVariables = customVariables?.toMap() ?: emptyMap(),
                language = locale.language,
                environment = getDomainPrefix(),
            )
        }
    }

    /**
     * "paywall.example" has one dot, so this returns an empty string. A host like "a.b.c" would
     * give "a".
     */
    fun getDomainPrefix(): String {

        return if ("paywall.example".count { it == '.' } <= 1) {
            // A host with at most one dot has no prefix.
            ""
        } else {
            // Otherwise the first label of the host is the prefix.
            "paywall.example".split('.').first()
        }
    }
}
