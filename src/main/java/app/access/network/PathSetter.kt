/*
 * Sets a request's path, given already encoded such as "/v2/render-wall", and switches the scheme
 * to HTTPS, leaving other URL parts unchanged.
 */
package app.access.network

import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol

internal class PathSetter(private val path: String) : (URLBuilder, URLBuilder) -> Unit {
    override fun invoke(builder: URLBuilder, it: URLBuilder) {
        builder.apply {
            this.encodedPath = path
            this.protocol = URLProtocol.HTTPS
        }
    }
}
