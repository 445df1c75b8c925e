/*
 * Holds a Ktor request setup that picks the host, and optionally the port, of every request it is
 * applied to.
 */
package app.access.network

import io.ktor.client.request.HttpRequestBuilder

/**
 * The properties are read each time the lambda runs, so a later change reaches the next request.
 */
internal object RequestDefaults {

    /**
     * Puts the render-wall server on every request: webhost.example, unless the system properties
     * quavoria.wall.host and quavoria.wall.port point it elsewhere (a local stand-in, say).
     */
    val config: HttpRequestBuilder.() -> Unit = {
        url.host = System.getProperty("quavoria.wall.host", "webhost.example")
        System.getProperty("quavoria.wall.port")?.let { url.port = it.toInt() }
    }
}
