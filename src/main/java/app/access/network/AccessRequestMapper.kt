package app.access.network

import ai.quavoria.android.sdk.access.QuavoRiaAccessRequest
import ai.quavoria.android.sdk.api.QuavoRiaData

/**
 * Simple mapper class that turns [QuavoRiaData] into [QuavoRiaAccessRequest], which is used to
 * make the actual http request
 */
internal class AccessRequestMapper {

    fun toAccessRequest(swData: QuavoRiaData): QuavoRiaAccessRequest {

        // A null customVariables becomes an empty map, so the request never carries null there.
        return QuavoRiaAccessRequest(
            apiKey = swData.apiKey,
            userUid = swData.userId,
            quavoriaUid = swData.quavoRiaUid,
            articleUid = swData.articleId,
            customVariables = swData.customVariables?.toMap() ?: mapOf(),
        )
    }
}
