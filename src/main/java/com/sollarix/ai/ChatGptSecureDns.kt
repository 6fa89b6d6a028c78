package com.sollarix.ai

import com.google.gson.JsonParser
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/**
 * Resolves the known OpenAI endpoints through Cloudflare's JSON DNS API,
 * reached via a literal IP. Any other host is rejected with [UnknownHostException].
 */
object ChatGptSecureDns {

    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(4, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    val hosts = setOf("auth.openai.com", "api.openai.com")

    // The resolver's address (Cloudflare's 1.1.1.1), read in this one place; the system property
    // lets tests point it at a loopback stand-in such as "127.0.0.1:8053".
    internal val server: String get() = System.getProperty("com.sollarix.ai.secureDnsServer") ?: "1.1.1.1"

    fun lookup(host: String): List<InetAddress> {
        if (host !in hosts) throw UnknownHostException(host)
        val addresses = mutableListOf<InetAddress>()
        // Query both A (1) and AAAA (28) records; failures of a single query are ignored.
        for (type in listOf(1, 28)) {
            val url = "https://$server/dns-query".toHttpUrl().newBuilder()
                .addQueryParameter("name", host)
                .addQueryParameter("type", type.toString())
                .build()
            runCatching {
                client.newCall(Request.Builder().url(url).header("Accept", "application/dns-json").build())
                    .execute().use { response ->
                        if (!response.isSuccessful) return@runCatching
                        // Read at most one byte past the 64 KiB limit so oversized bodies can be rejected.
                        val bytes = response.body?.let {
                            val source = it.source()
                            source.request(64 * 1024 + 1)
                            source.buffer.readByteArray(minOf(source.buffer.size, (64 * 1024 + 1).toLong()))
                        } ?: return@runCatching
                        if (bytes.size > 64 * 1024) return@runCatching
                        addresses += parse(host, type, String(bytes, Charsets.UTF_8))
                    }
            }
        }
        return addresses.distinct().ifEmpty { throw UnknownHostException(host) }
    }

    internal fun parse(host: String, type: Int, body: String): List<InetAddress> {
        require(host in hosts && type in setOf(1, 28))
        val root = JsonParser.parseString(body).asJsonObject
        if (root.get("Status")?.asInt != 0 || root.get("TC")?.asBoolean == true) return emptyList()
        val question = root.getAsJsonArray("Question")?.singleOrNull()?.asJsonObject ?: return emptyList()
        if (question.get("name")?.asString?.trimEnd('.') != host || question.get("type")?.asInt != type) return emptyList()

        return (root.getAsJsonArray("Answer") ?: return emptyList())
            .map { it.asJsonObject }
            .filter { it.get("type")?.asInt == type }
            .mapNotNull { answer ->
                val ip = answer.get("data")?.asString.orEmpty()
                val valid = if (type == 1) ip.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}")) && ip.split('.').all { it.toInt() in 0..255 }
                else ":" in ip && ip.matches(Regex("[0-9A-Fa-f:.]+"))
                if (!valid) return@mapNotNull null
                // Only publicly routable addresses are accepted.
                runCatching { InetAddress.getByName(ip) }.getOrNull()
                    ?.takeIf { !it.isAnyLocalAddress && !it.isLoopbackAddress &&
                        !it.isLinkLocalAddress && !it.isSiteLocalAddress && !it.isMulticastAddress }
            }
    }
}
