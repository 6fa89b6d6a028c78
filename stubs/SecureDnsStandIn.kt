/*
 * Stand-in (test class path only) for the DNS-over-HTTPS resolver that ChatGptSecureDns asks
 * (Cloudflare's JSON API, GET /dns-query?name=&type= with Accept: application/dns-json), over HTTPS
 * on 127.0.0.1 with ChatGptStandIn.tls() (its certificate's SAN covers IP 127.0.0.1). Point the app at it with
 * the system property com.sollarix.ai.secureDnsServer = [address]. An A query is answered with a
 * documentation address (203.0.113.0/24) derived from the name, so the app's check for public
 * addresses passes; other types get an empty answer. Every query is recorded.
 */
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class SecureDnsStandIn : AutoCloseable {
    /** Queries received, as "name type". */
    val queries = CopyOnWriteArrayList<String>()

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8).apply {
        httpsConfigurator = HttpsConfigurator(ChatGptStandIn.tls())
        createContext("/dns-query") { ex ->
            ex.use {
                val q = ex.requestURI.rawQuery.orEmpty().split('&').associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                }
                val name = q["name"].orEmpty()
                val type = q["type"]?.toIntOrNull() ?: 1
                queries += "$name $type"
                val ok = ex.requestHeaders.getFirst("Accept") == "application/dns-json" && name.isNotEmpty()
                val answer = if (type == 1) listOf(mapOf("name" to "$name.", "type" to 1, "TTL" to 300, "data" to addressFor(name))) else emptyList()
                val bytes = Gson().toJson(mapOf("Status" to if (ok) 0 else 1, "TC" to false,
                    "Question" to listOf(mapOf("name" to "$name.", "type" to type)), "Answer" to answer)).toByteArray()
                ex.responseHeaders["Content-Type"] = "application/dns-json"
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
        }
        start()
    }

    /** The value for com.sollarix.ai.secureDnsServer. */
    val address = "127.0.0.1:${server.address.port}"

    /** The address this resolver gives [name]. */
    fun addressFor(name: String) = "203.0.113.${Math.floorMod(name.hashCode(), 250) + 1}"

    override fun close() = server.stop(0)
}
