/*
 * Stand-in for the app's update mirror (test class path only): the feed under UpdateChannels.BASE_URL
 * (https://updates.example/update-mirror/main/mirror.json and debug/mirror.json) and the APK that
 * each feed names, over HTTPS on 127.0.0.1 (port 443 unless given; the tests' hosts file maps
 * updates.example there and StubTls makes the certificate the test JVM trusts). A test publishes a
 * [Build] per channel; every feed request builds its JSON from that build, with the APK's size and
 * SHA-256 computed from the bytes the APK request streams (generated from the version code) and a
 * download URL on the host the request came to. An unpublished channel answers 404.
 */
package stubs

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

class UpdateMirrorStub(port: Int = 443, val host: String = "updates.example") : AutoCloseable {
    /**
     * One channel's published build. [badSha] announces a hash that does not match the APK, and
     * [chunkDelayMs] paces the APK in 16 KB chunks so a test can watch or cancel the download.
     */
    data class Build(
        val versionCode: Int,
        val versionName: String,
        val size: Int = 200 * 1024,
        val minVersionCode: Int = 0,
        val required: Boolean = false,
        val changelog: String = "- Faster replies\n- Fixed crash",
        val badSha: Boolean = false,
        val chunkDelayMs: Long = 0,
        val packageName: String = "com.sollarix.ai",
    )

    @Volatile var release: Build? = null
    @Volatile var debug: Build? = null
    /** Feed requests answered, any channel. */
    val feedHits = AtomicInteger()
    /** The next this-many APK requests fail with HTTP 500. */
    val failNextDownloads = AtomicInteger()

    private val executor = Executors.newCachedThreadPool()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
        httpsConfigurator = HttpsConfigurator(StubTls.serverContext(host))
        // Several threads, so a paced APK does not hold up a feed request.
        executor = this@UpdateMirrorStub.executor
        createContext(PREFIX) { ex -> try { handle(ex) } finally { ex.close() } }
        start()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix(PREFIX)
        when {
            path == "mirror.json" || path == "debug/mirror.json" -> {
                feedHits.incrementAndGet()
                val channel = if (path.startsWith("debug/")) "debug" else "release"
                val build = buildFor(channel) ?: return ex.sendResponseHeaders(404, -1)
                val apk = apkBytes(build)
                val sha = sha256(apk).let { if (build.badSha) sha256(it.toByteArray()) else it }
                val json = JsonObject().apply {
                    addProperty("appPackageName", build.packageName)
                    addProperty("channel", channel)
                    addProperty("appLatestVersion", build.versionName)
                    addProperty("appLatestCodeVersion", build.versionCode)
                    addProperty("buildNumber", "b${build.versionCode}")
                    addProperty("minVersionCode", build.minVersionCode)
                    addProperty("updateRequired", build.required)
                    addProperty("downloadUrl", "https://${ex.requestHeaders.getFirst("Host") ?: host}$PREFIX$channel/${build.versionCode}.apk")
                    addProperty("apkSha256", sha)
                    addProperty("apkSizeBytes", apk.size)
                    addProperty("changelog", build.changelog)
                }
                val body = json.toString().toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            }
            else -> {
                // <channel>/<versionCode>.apk of the build the channel publishes now.
                val channel = path.substringBefore('/')
                val build = buildFor(channel)?.takeIf { path == "$channel/${it.versionCode}.apk" }
                    ?: return ex.sendResponseHeaders(404, -1)
                if (failNextDownloads.getAndUpdate { if (it > 0) it - 1 else 0 } > 0) return ex.sendResponseHeaders(500, -1)
                val apk = apkBytes(build)
                ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                ex.sendResponseHeaders(200, apk.size.toLong())
                try {
                    for (start in apk.indices step CHUNK) {
                        ex.responseBody.write(apk, start, minOf(CHUNK, apk.size - start))
                        ex.responseBody.flush()
                        if (build.chunkDelayMs > 0) Thread.sleep(build.chunkDelayMs)
                    }
                } catch (_: IOException) {
                    // The app cancelled the download.
                }
            }
        }
    }

    private fun buildFor(channel: String) = when (channel) { "release" -> release; "debug" -> debug; else -> null }

    // Deterministic per version, so the hash in the feed matches what the APK request streams.
    private fun apkBytes(build: Build) = Random(build.versionCode).nextBytes(build.size)

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    companion object {
        const val PREFIX = "/update-mirror/main/"
        private const val CHUNK = 16 * 1024
    }
}
