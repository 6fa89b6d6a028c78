/*
 * Web search for the websearch tool and the chat's search grounding. It asks DuckDuckGo's keyless
 * HTML endpoint (URL below) and reads the result links and snippets out of the page into
 * WebSearchResult items.
 */
package com.sollarix.ai

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object WebSearch {
    /** The search service; the query is appended URL-encoded. */
    const val SEARCH_URL = "https://html.duckduckgo.com/html/?q="

    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }

    /** Up to [limit] results for [query]; throws on a network or HTTP failure. */
    suspend fun search(query: String, limit: Int = 8): List<WebSearchResult> = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(SEARCH_URL + URLEncoder.encode(query.trim(), "UTF-8"))
            .header("User-Agent", "AIChat-Android").build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Web search answered HTTP ${response.code}")
            parse(requireNotNull(response.body).charStream().use { BoundedText.read(it, 2_000_000) }).take(limit)
        }
    }

    /** Results as a numbered list of title, URL and snippet, for the model to read. */
    fun format(results: List<WebSearchResult>): String =
        results.withIndex().joinToString("\n\n") { (i, r) -> "${i + 1}. ${r.title}\n${r.url}\n${r.snippet}".trim() }

    /** Each result is an `a.result__a` link (title) followed by its `result__snippet`; ads are skipped. */
    private fun parse(html: String): List<WebSearchResult> =
        html.split(Regex("""class="[^"]*\bresult__a\b""")).drop(1).mapNotNull { chunk ->
            val href = Regex("""href="([^"]*)"""").find(chunk)?.groupValues?.get(1) ?: return@mapNotNull null
            val title = Regex("""(?s)>(.*?)</a>""").find(chunk)?.groupValues?.get(1).orEmpty()
            val snippet = Regex("""(?s)class="[^"]*\bresult__snippet\b[^"]*"[^>]*>(.*?)</(a|div|td)>""").find(chunk)?.groupValues?.get(1).orEmpty()
            val url = target(href.replace("&amp;", "&"))
            if (url.isBlank() || "duckduckgo.com/y.js" in url) null
            else WebSearchResult(AiTools.htmlToText(title), AiTools.htmlToText(snippet), url)
        }

    /** DuckDuckGo wraps links as //duckduckgo.com/l/?uddg=<encoded target>; unwrap them. */
    private fun target(href: String): String {
        val wrapped = Regex("""[?&]uddg=([^&]+)""").find(href)?.groupValues?.get(1)
        val url = wrapped?.let { URLDecoder.decode(it, "UTF-8") } ?: href
        return if (url.startsWith("//")) "https:$url" else url
    }
}
