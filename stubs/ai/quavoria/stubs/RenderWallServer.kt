/*
 * Stand-in for the render-wall server, the SDK's backend, which can't be had here: a small local
 * HTTPS server for POST /v2/render-wall. It knows one api key and which user may read which article
 * (given by whoever starts it) and answers {"context":{"access":...}} from the request it gets. It
 * keeps the last request, its body and its x-quavoria-language header, for a run to see what arrived.
 */
package ai.quavoria.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class RenderWallServer(
    private val apiKey: String,
    /** user uid -> the article uids that user may read */
    private val readers: Map<String, Set<String>>,
    keyStore: File,
    password: CharArray,
) : AutoCloseable {

    @Volatile
    var lastRequest: JsonObject? = null
        private set

    @Volatile
    var lastLanguage: String? = null
        private set

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The port it listens on, on the loopback address. */
    val port: Int get() = server.address.port

    init {
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/v2/render-wall", ::answer)
        server.start()
    }

    private fun answer(exchange: HttpExchange) = exchange.use {
        if (it.requestMethod != "POST") return it.sendResponseHeaders(405, -1)
        val request = Json.parseToJsonElement(it.requestBody.readBytes().decodeToString()).jsonObject
        lastRequest = request
        lastLanguage = it.requestHeaders.getFirst("x-quavoria-language")
        fun field(name: String) = request[name]?.jsonPrimitive?.contentOrNull
        if (field("apiKey") != apiKey) return it.sendResponseHeaders(401, -1)
        val access = field("articleUid") in readers[field("userUid")].orEmpty()
        val body = """{"context":{"access":$access}}""".toByteArray()
        it.responseHeaders.add("Content-Type", "application/json")
        it.sendResponseHeaders(200, body.size.toLong())
        it.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}
