/*
 * Stand-in for the web search service that WebSearch calls (DuckDuckGo's HTML endpoint,
 * GET /html/?q=...), test class path only, on 127.0.0.1. It answers with a page in that service's
 * markup (an ad, then result__a links wrapped as //duckduckgo.com/l/?uddg=... with result__snippet
 * texts) whose results are built from the words of the query. Pass an SSLContext to serve HTTPS
 * for the real host name (mapped to 127.0.0.1 by the tests' hosts file).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import javax.net.ssl.SSLContext

class SearchStub(port: Int = 0, ssl: SSLContext? = null) : AutoCloseable {
    private val address = InetSocketAddress(InetAddress.getByName("127.0.0.1"), port)
    private val server: HttpServer =
        if (ssl == null) HttpServer.create(address, 0)
        else HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(ssl) }

    val port: Int get() = server.address.port

    /** Queries received, in order. */
    val queries = mutableListOf<String>()

    init {
        // Handlers run on their own threads; the TLS handshake does not hold the dispatcher.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.createContext("/html") { ex -> handle(ex) }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("q=") }
            ?.let { URLDecoder.decode(it.removePrefix("q="), "UTF-8") }.orEmpty()
        synchronized(this) { queries += q }
        val words = q.split(Regex("\\s+")).filter { it.isNotBlank() }
        val results = words.mapIndexed { i, word ->
            val url = "https://example.org/${word.lowercase()}?rank=${i + 1}"
            val link = "//duckduckgo.com/l/?uddg=${URLEncoder.encode(url, "UTF-8")}&amp;rut=${word.hashCode()}"
            """<div class="result results_links web-result"><div class="links_main result__body">
              <h2 class="result__title"><a rel="nofollow" class="result__a" href="$link">${esc(word)} &amp; <b>${esc(q)}</b></a></h2>
              <a class="result__snippet" href="$link">Result ${i + 1} of ${words.size} for <b>${esc(q)}</b>: all about ${esc(word)}.</a>
              </div></div>"""
        }
        val ad = """<div class="result result--ad"><h2 class="result__title"><a rel="nofollow" class="result__a" href="https://duckduckgo.com/y.js?ad_provider=x&amp;u3=1">Sponsored ${esc(q)}</a></h2></div>"""
        val page = "<html><head><title>${esc(q)} at DuckDuckGo</title></head><body><div id=\"links\">" +
            (if (results.isEmpty()) "" else ad) + results.joinToString("\n") + "</div></body></html>"
        val bytes = page.toByteArray()
        ex.responseHeaders.add("Content-Type", "text/html; charset=UTF-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    override fun close() = server.stop(0)
}
