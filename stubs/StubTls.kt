/*
 * TLS for the HTTPS stand-ins (test class path only). The app's OkHttp clients trust only the JVM's
 * trust store, so each stand-in host gets a self-signed certificate made with the JDK's keytool
 * inside the very key store the test JVM is told to trust (-Djavax.net.ssl.trustStore and
 * -Djavax.net.ssl.trustStorePassword). The stand-ins then serve the real host names, which the
 * tests' hosts file (-Djdk.net.hosts.file) maps to 127.0.0.1.
 */
package stubs

import java.io.File
import java.security.KeyStore
import java.security.Provider
import java.security.Security
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubTls {
    /** A server-side SSLContext presenting a certificate for [host], created on first use. */
    @Synchronized
    fun serverContext(host: String): SSLContext {
        val path = System.getProperty("javax.net.ssl.trustStore")
            ?: error("start the test JVM with -Djavax.net.ssl.trustStore=<file> (see README)")
        val password = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
        val file = File(path)
        if (load(file, password)?.containsAlias(host) != true) {
            file.parentFile?.mkdirs()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12",
                "-storepass", String(password), "-keypass", String(password), "-alias", host,
                "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                "-dname", "CN=$host", "-ext", "SAN=dns:$host",
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }
        }
        val store = load(file, password)!!
        // A store with only this host's key, so the server never presents another host's certificate.
        val own = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry(host, store.getKey(host, password), password, store.getCertificateChain(host))
        }
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(own, password) }
        // Robolectric makes Conscrypt the first provider (possibly only after this runs, e.g. from
        // @BeforeClass), and SunJSSE's server side then fails its handshakes (its EC group setup
        // cannot use Conscrypt's parameters), so Conscrypt serves whenever it is on the class path.
        val conscrypt = runCatching { Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null) as Provider }.getOrNull()
        return SSLContext.getInstance("TLS", conscrypt ?: Security.getProvider("SunJSSE")).apply { init(keys.keyManagers, null, null) }
    }

    private fun load(file: File, password: CharArray): KeyStore? =
        if (!file.isFile) null else KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
}
