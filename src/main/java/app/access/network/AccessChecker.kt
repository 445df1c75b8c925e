package app.access.network

import ai.quavoria.android.sdk.access.QuavoRiaAccessRequest
import ai.quavoria.android.sdk.access.QuavoRiaAccessResponse
import ai.quavoria.android.sdk.api.QuavoRiaData
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Asks the render-wall endpoint whether the user described by [QuavoRiaData] has access.
 */
internal object AccessChecker : QuavoRiaFilter {

    /**
     * One client is shared by every check for the object's lifetime.
     */
    private val client = HttpClient(Android, HttpClientSetup)

    private val accessRequestMapper = AccessRequestMapper()

    override suspend fun check(
        data: QuavoRiaData,
    ): Boolean {
        val body: QuavoRiaAccessRequest =
            accessRequestMapper.toAccessRequest(swData = data)
        return try {
            val result = client.post<QuavoRiaAccessResponse> {
                url(PathSetter("/v2/render-wall"))
                contentType(ContentType.Application.Json)
                // The installed JsonFeature serializes this because the content type is JSON.
                this.body = body
                // The language code of the data's locale, for example "de".
                header("x-quavoria-language", data.locale.language)
            }

            // A missing context or access value counts as no access, as does an explicit false.
            result.context?.access == true
        } catch (exception: IOException) {
            // Network failures are passed on so the caller can report the no-internet state
            throw exception
        } catch (exception: CancellationException) {
            // A cancelled caller stops here instead of going on as if access were denied
            throw exception
        } catch (exception: Exception) {
            // Any other failure falls back to no access
            false
        }
    }
}
