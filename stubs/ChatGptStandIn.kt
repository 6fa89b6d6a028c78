/*
 * Stand-in (test class path only) for the ChatGPT sign-in service (auth.openai.com) and its API
 * (api.openai.com), served over HTTPS on 127.0.0.1:443 with the certificate of StubTls' store; the
 * tests' hosts file maps both names there. It keeps real OAuth state: discovery, authorize (which
 * registers a client for dynamic_agent_client and answers with the redirect a browser follows to the
 * app's loopback callback), the token endpoint (PKCE S256 check, code and refresh grants), a JWKS
 * with its own RSA key that signs RS256 ID tokens, and revocation. The API side checks the bearer
 * token and its scopes, lists a model catalogue and streams Responses events whose reply is
 * computed from the request's last input, calling an offered tool when the text asks for it.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext

/**
 * Serves an HTTPS imitation of the OpenAI sign-in and API hosts on a loopback port, routing each
 * request by its Host header and path. Authorize stores a one-use Grant under a random code; the
 * token endpoint removes that code, checks client, redirect and PKCE verifier, then issues an
 * access token, a refresh token and an RS256 ID token signed with the key that jwks publishes.
 * Revoke drops the access tokens that share the refresh token's Token. The API routes need a
 * bearer access token holding both plan scopes, so a user added with plan false gets 403. Callers
 * read revoked and responseRequests and toggle revocationDown.
 */
class ChatGptStandIn(port: Int = 443) : AutoCloseable {
    /** A user of the service; [plan] is whether their plan grants the inference scopes. */
    data class User(val email: String, val plan: Boolean) {
        val subject = "user-" + UUID.nameUUIDFromBytes(email.toByteArray())
    }

    private class Grant(val client: String, val user: User, val redirect: String, val challenge: String, val nonce: String, val scopes: List<String>)
    private class Token(val client: String, val user: User, val scopes: List<String>)

    private val gson = Gson()
    private val issuer = "https://auth.openai.com"
    private val planScopes = setOf("resource.invoke", "chatgpt.tokens.use.direct")
    private val users = ConcurrentHashMap<String, User>()
    private val clients = ConcurrentHashMap.newKeySet<String>()
    private val codes = ConcurrentHashMap<String, Grant>()
    private val access = ConcurrentHashMap<String, Token>()
    private val refresh = ConcurrentHashMap<String, Token>()
    private val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val kid = "stand-in-" + UUID.randomUUID()

    /** Refresh tokens revoked so far, in order. */
    val revoked = CopyOnWriteArrayList<String>()
    /** While true the revocation endpoint is unavailable (503), as in an outage. */
    @Volatile var revocationDown = false
    /** Bodies of the Responses requests received, newest last. */
    val responseRequests = CopyOnWriteArrayList<JsonObject>()

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16).apply {
        httpsConfigurator = HttpsConfigurator(tls())
        executor = Executors.newCachedThreadPool { Thread(it, "chatgpt-stand-in").apply { isDaemon = true } }
        createContext("/") { exchange -> exchange.use { route(it) } }
        start()
    }

    companion object {
        private val names = listOf("dns:auth.openai.com", "dns:api.openai.com", "ip:127.0.0.1")

        /**
         * The TLS context of the ChatGPT and DNS stand-ins: one certificate for both API hosts and the
         * loopback IP, under alias auth.openai.com in StubTls' store (stubs/test-trust.p12 seeds it,
         * so the app's client trusts it from JVM start); made here if the store lacks it.
         */
        @Synchronized
        fun tls(): SSLContext {
            val file = File(System.getProperty("javax.net.ssl.trustStore") ?: error("start the test JVM with -Djavax.net.ssl.trustStore"))
            val password = System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit"
            val store = KeyStore.getInstance("PKCS12").apply { if (file.isFile) file.inputStream().use { load(it, password.toCharArray()) } else load(null, null) }
            val sans = (store.getCertificate("auth.openai.com") as? X509Certificate)?.subjectAlternativeNames.orEmpty().map { it[1].toString() }
            if (!sans.containsAll(listOf("auth.openai.com", "api.openai.com", "127.0.0.1"))) {
                if (store.containsAlias("auth.openai.com")) {
                    store.deleteEntry("auth.openai.com")
                    file.outputStream().use { store.store(it, password.toCharArray()) }
                }
                file.parentFile?.mkdirs()
                val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
                    "-keystore", file.path, "-storetype", "PKCS12", "-storepass", password, "-keypass", password,
                    "-alias", "auth.openai.com", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=auth.openai.com", "-ext", "SAN=" + names.joinToString(",")).redirectErrorStream(true).start()
                val output = process.inputStream.bufferedReader().readText()
                check(process.waitFor() == 0) { "keytool failed: $output" }
            }
            return StubTls.serverContext("auth.openai.com")
        }
    }

    fun addUser(email: String, plan: Boolean = true) = User(email, plan).also { users[email] = it }

    override fun close() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = ex.requestURI.path
        try {
            when {
                host == "auth.openai.com" && path == "/.well-known/openid-configuration" -> json(ex, 200, mapOf(
                    "issuer" to issuer,
                    "authorization_endpoint" to "$issuer/api/accounts/authorize",
                    "token_endpoint" to "$issuer/api/accounts/oauth/token",
                    "jwks_uri" to "$issuer/.well-known/jwks.json",
                    "revocation_endpoint" to "$issuer/oauth/revoke",
                    "code_challenge_methods_supported" to listOf("S256"),
                ))
                host == "auth.openai.com" && path == "/.well-known/jwks.json" -> jwks(ex)
                host == "auth.openai.com" && path == "/api/accounts/authorize" -> authorize(ex)
                host == "auth.openai.com" && path == "/api/accounts/oauth/token" && ex.requestMethod == "POST" -> token(ex)
                host == "auth.openai.com" && path == "/oauth/revoke" && ex.requestMethod == "POST" -> revoke(ex)
                host == "api.openai.com" && path == "/v1/models" -> models(ex)
                host == "api.openai.com" && path == "/v1/responses" && ex.requestMethod == "POST" -> responses(ex)
                else -> json(ex, 404, mapOf("error" to mapOf("code" to "not_found", "message" to "No route for $host$path")))
            }
        } catch (e: IllegalArgumentException) {
            json(ex, 400, mapOf("error" to "invalid_request", "error_description" to (e.message ?: "bad request")))
        }
    }

    // The authorize step a browser performs: [user] (or login_hint) names who signs in, as the
    // login form would; the answer is the redirect to the app's loopback redirect_uri.
    private fun authorize(ex: HttpExchange) {
        val q = query(ex.requestURI.rawQuery)
        val redirect = q.getValue("redirect_uri")
        require(URI(redirect).host == "127.0.0.1") { "redirect_uri must be a loopback address" }
        require(q["response_type"] == "code" && q["code_challenge_method"] == "S256") { "PKCE S256 code flow required" }
        require(q["resource"] == "https://api.openai.com/v1") { "unknown resource" }
        // With neither user nor login_hint, an added user is signed in with no prompt, where the
        // real service has the browser sign in first.
        val user = users[q["user"] ?: q["login_hint"] ?: users.keys.firstOrNull() ?: ""] ?: throw IllegalArgumentException("unknown user")
        val requested = q.getValue("client_id")
        // dynamic_agent_client registers a new client and hands its id back with the code.
        require(requested == "dynamic_agent_client" || requested in clients) { "unknown client" }
        val client = if (requested == "dynamic_agent_client") "client-" + UUID.randomUUID() else requested
        clients += client
        val scopes = q.getValue("scope").split(' ').filter { user.plan || it !in planScopes }
        val code = random()
        codes[code] = Grant(client, user, redirect, q.getValue("code_challenge"), q.getValue("nonce"), scopes)
        val target = "$redirect?code=$code&state=${enc(q.getValue("state"))}" +
            if (requested == "dynamic_agent_client") "&client_id=${enc(client)}" else ""
        ex.responseHeaders["Location"] = target
        ex.sendResponseHeaders(302, -1)
    }

    private fun token(ex: HttpExchange) {
        val form = query(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val client = form.getValue("client_id")
        val granted: Token = when (form["grant_type"]) {
            "authorization_code" -> {
                val grant = codes.remove(form["code"]) ?: return oauthError(ex, "invalid_grant", "unknown or used code")
                val challenge = b64(MessageDigest.getInstance("SHA-256").digest(form.getValue("code_verifier").toByteArray()))
                if (grant.client != client || grant.redirect != form["redirect_uri"] || challenge != grant.challenge) {
                    return oauthError(ex, "invalid_grant", "code, client, redirect or verifier mismatch")
                }
                issue(ex, Token(client, grant.user, grant.scopes), grant.nonce)
                return
            }
            "refresh_token" -> refresh[form["refresh_token"]]?.takeIf { it.client == client && form["refresh_token"] !in revoked }
                ?: return oauthError(ex, "invalid_grant", "refresh token is not valid")
            else -> return oauthError(ex, "unsupported_grant_type", "grant type not supported")
        }
        issue(ex, granted, null, keepRefresh = form["refresh_token"])
    }

    private fun issue(ex: HttpExchange, token: Token, nonce: String?, keepRefresh: String? = null) {
        val accessToken = random()
        access[accessToken] = token
        val refreshToken = keepRefresh ?: random().also { refresh[it] = token }
        val now = System.currentTimeMillis() / 1000
        val claims = mutableMapOf<String, Any>("iss" to issuer, "aud" to listOf(token.client), "sub" to token.user.subject,
            "email" to token.user.email, "iat" to now, "exp" to now + 3600)
        nonce?.let { claims["nonce"] = it }
        json(ex, 200, mapOf("token_type" to "Bearer", "expires_in" to 3600, "scope" to token.scopes.joinToString(" "),
            "access_token" to accessToken, "refresh_token" to refreshToken, "id_token" to idToken(claims)))
    }

    // RS256 JWS: base64url(header) "." base64url(claims) "." base64url(signature).
    private fun idToken(claims: Map<String, Any>): String {
        val head = b64(gson.toJson(mapOf("alg" to "RS256", "typ" to "JWT", "kid" to kid)).toByteArray())
        val body = b64(gson.toJson(claims).toByteArray())
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(key.private); update("$head.$body".toByteArray()); sign()
        }
        return "$head.$body.${b64(signature)}"
    }

    private fun jwks(ex: HttpExchange) {
        val public = key.public as RSAPublicKey
        fun unsigned(bytes: ByteArray) = b64(bytes.dropWhile { it == 0.toByte() }.toByteArray())
        json(ex, 200, mapOf("keys" to listOf(mapOf("kty" to "RSA", "kid" to kid, "use" to "sig", "alg" to "RS256",
            "n" to unsigned(public.modulus.toByteArray()), "e" to unsigned(public.publicExponent.toByteArray())))))
    }

    private fun revoke(ex: HttpExchange) {
        val form = query(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        if (revocationDown) return json(ex, 503, mapOf("error" to "temporarily_unavailable"))
        val token = form.getValue("token")
        // RFC 7009: the token's client must match; an unknown token is still answered with 200.
        if (refresh[token]?.client == form["client_id"]) {
            revoked += token
            access.entries.removeIf { it.value === refresh[token] }
        }
        ex.sendResponseHeaders(200, -1)
    }

    // The bearer token's grant, or null after answering 401/403.
    private fun bearer(ex: HttpExchange): Token? {
        val token = access[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
        if (token == null) json(ex, 401, mapOf("error" to mapOf("code" to "invalid_token", "message" to "Access token is not valid")))
        else if (!token.scopes.containsAll(planScopes)) json(ex, 403, mapOf("error" to mapOf("code" to "insufficient_scope", "message" to "Plan does not allow this")))
        else return token
        return null
    }

    private fun models(ex: HttpExchange) {
        bearer(ex) ?: return
        // A fixed catalogue of three entries is returned for every user and plan, rather than the
        // service's own model list.
        json(ex, 200, mapOf("models" to listOf(
            mapOf("slug" to "gpt-5", "display_name" to "GPT-5", "visibility" to "list"),
            mapOf("slug" to "gpt-5-mini", "display_name" to "GPT-5 mini", "visibility" to "list"),
            mapOf("slug" to "gpt-5-internal", "display_name" to "Internal", "visibility" to "hide"),
        )))
    }

    private fun responses(ex: HttpExchange) {
        bearer(ex) ?: return
        val body = JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
        responseRequests += body
        val input = body.getAsJsonArray("input").map { it.asJsonObject }
        val last = input.lastOrNull()
        val tools = body.getAsJsonArray("tools")?.flatMap { it.asJsonObject.getAsJsonArray("tools") }?.map { it.asJsonObject["name"].asString }.orEmpty()
        val output = JsonArray()
        val text: String
        // The reply is computed from the last input item, not produced by a model as on the real
        // API: a function_call_output is echoed up to 300 characters, any other text comes back as
        // "<model> heard: <text>", and a tool is called only when the text names it.
        if (last?.get("type")?.asString == "function_call_output") {
            text = "Tool result: " + last["output"].asString.take(300)
        } else {
            val said = last?.let { userText(it) }.orEmpty()
            // A tool the text asks for ("use the time tool", "call list") is called, with the JSON
            // object in the text as its arguments.
            val tool = Regex("\\b(?:call|use)(?: the)? (\\w+)", RegexOption.IGNORE_CASE).findAll(said)
                .map { it.groupValues[1] }.firstOrNull { it in tools }
            if (tool != null) {
                val args = Regex("\\{.*}").find(said)?.value ?: "{}"
                output.add(gson.toJsonTree(mapOf("type" to "function_call", "call_id" to "call_" + random().take(8),
                    "name" to tool, "namespace" to "aichat", "arguments" to args)))
                text = ""
            } else {
                text = "${body["model"].asString} heard: $said"
            }
        }
        if (text.isNotEmpty()) output.add(gson.toJsonTree(mapOf("type" to "message", "role" to "assistant",
            "content" to listOf(mapOf("type" to "output_text", "text" to text)))))
        ex.responseHeaders["Content-Type"] = "text/event-stream"
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        fun event(payload: Any) {
            out.write("data: ${gson.toJson(payload)}\n\n".toByteArray()); out.flush()
        }
        // The text goes out word by word, as the real stream does.
        Regex("\\S+\\s*").findAll(text).forEach { event(mapOf("type" to "response.output_text.delta", "delta" to it.value)) }
        event(mapOf("type" to "response.completed", "response" to mapOf("status" to "completed", "output" to output)))
        out.write("data: [DONE]\n\n".toByteArray())
    }

    private fun userText(item: JsonObject): String {
        val content = item["content"] ?: return ""
        if (content.isJsonPrimitive) return content.asString
        return content.asJsonArray.map { it.asJsonObject }.filter { it["type"]?.asString == "input_text" }.joinToString(" ") { it["text"].asString }
    }

    private fun oauthError(ex: HttpExchange, code: String, description: String) =
        json(ex, 400, mapOf("error" to code, "error_description" to description))

    private fun json(ex: HttpExchange, status: Int, value: Any) {
        val bytes = gson.toJson(value).toByteArray()
        ex.responseHeaders["Content-Type"] = "application/json"
        ex.responseHeaders["x-request-id"] = "req-" + random().take(10)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun random() = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
}
