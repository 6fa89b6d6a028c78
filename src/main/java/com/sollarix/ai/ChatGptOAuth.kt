/*
 * Builds the PKCE sign-in request URL, checks the loopback redirect that comes back, and verifies
 * the RS256 identity token. A caller makes a verifier, state and nonce with random(), passes them
 * to authorize(), then checks the redirect URL against the same state with callback() and checks
 * the token against the same nonce with verifyIdToken(). State and nonce are compared through
 * same().
 */
package com.sollarix.ai

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

internal object ChatGptOAuth {
    const val CHALLENGE_METHOD = "S256"
    const val ISSUER = "https://auth.openai.com"
    const val RESOURCE = "https://api.openai.com/v1"
    const val DIRECT = "chatgpt.tokens.use.direct"
    const val SCOPES = "openid profile email offline_access resource.invoke $DIRECT"

    data class Callback(val code: String, val clientId: String)

    /**
     * Both the direct-use scope and resource.invoke are needed; either one alone returns false.
     */
    fun permitsInference(scopes: Set<String>) =
        DIRECT in scopes && "resource.invoke" in scopes

    /**
     * 32 random bytes encode to 44 base64url characters with one '=' pad, so the trimmed result is
     * 43 characters.
     */
    fun random(): String =
        ByteArray(32).also { SecureRandom().nextBytes(it) }
            .toByteString().base64Url().trimEnd('=')

    /**
     * SHA-256 of the ASCII verifier, base64url without padding; the 32-byte digest always gives 43
     * characters.
     */
    fun challenge(verifier: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.US_ASCII)).toByteString()
            .base64Url().trimEnd('=')

    /**
     * Compares the two strings' bytes with MessageDigest.isEqual; strings of different lengths
     * return false.
     */
    fun same(a: String, b: String): Boolean =
        MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

    /**
     * A null clientId sends the shared "dynamic_agent_client" id. The challenge is derived here,
     * so the caller must keep the verifier itself.
     */
    fun authorize(
        clientId: String?,
        hostId: String,
        redirect: String,
        state: String,
        nonce: String,
        verifier: String,
        idHint: String? = null,
        emailHint: String? = null
    ): HttpUrl = "$ISSUER/api/accounts/authorize".toHttpUrl().newBuilder()
        .addQueryParameter("client_id", clientId ?: "dynamic_agent_client")
        .addQueryParameter("ext_agent_host_id", hostId)
        .addQueryParameter("response_type", "code")
        .addQueryParameter("redirect_uri", redirect)
        .addQueryParameter("scope", SCOPES)
        .addQueryParameter("resource", RESOURCE)
        .addQueryParameter("state", state)
        .addQueryParameter("nonce", nonce)
        .addQueryParameter("code_challenge_method", CHALLENGE_METHOD)
        .addQueryParameter("code_challenge", challenge(verifier))
        .apply {
            // Only a not yet registered client sends a display name hint.
            if (clientId == null) addQueryParameter("agent_name_hint", "AI Chat")
            // Hints are added only when given; a null hint leaves the parameter out entirely.
            idHint?.let { addQueryParameter("id_token_hint", it) }
            emailHint?.let { addQueryParameter("login_hint", it) }
        }
        .build()

    /**
     * Returns null when the parameter is absent and the lone value when it is present; a repeated
     * parameter throws instead of picking one.
     */
    private fun callbackOne(url: HttpUrl, name: String): String? = url.queryParameterValues(name).let { values ->
        require(values.size <= 1) { "Repeated OAuth parameter" }
        values.singleOrNull()
    }

    fun callback(url: HttpUrl, expectedState: String, previousClientId: String?): Callback {
        require(url.scheme == "http" && url.host == "127.0.0.1" && url.encodedPath == "/auth/callback")
        // State is checked before error, so a forged redirect fails as invalid state even when it
        // also carries an error.
        require(same(callbackOne(url, "state").orEmpty(), expectedState)) { "Invalid sign-in state" }
        require(callbackOne(url, "error") == null) { "ChatGPT sign-in was declined" }
        // A client_id in the redirect takes precedence; without one, the previously registered id
        // must exist or an IllegalStateException is thrown.
        val clientId = callbackOne(url, "client_id") ?: checkNotNull(previousClientId) {
            "Registration did not return a client ID"
        }
        // Example: with previous id "abc", a redirect carrying client_id "xyz" fails, and so does
        // the shared placeholder id.
        require(clientId.isNotBlank() && clientId.length <= 256 &&
            clientId != "dynamic_agent_client" && (previousClientId == null || clientId == previousClientId)) {
            "Client registration mismatch"
        }
        // A blank code counts as missing.
        val code = callbackOne(url, "code")?.takeIf { it.isNotBlank() } ?: error("Missing authorization code")
        return Callback(code, clientId)
    }

    /** Verifies the identity token's signature against [jwks] and checks its claims. */
    fun verifyIdToken(
        token: String,
        jwks: JsonObject,
        client: String,
        nonce: String?,
        now: Long = System.currentTimeMillis() / 1000
    ): JsonObject {
        // A JWT must split into header, claims and signature; any other count fails.
        val parts = token.split('.').also { require(it.size == 3) { "Invalid identity token" } }
        fun seg(s: String) = requireNotNull(s.decodeBase64()).toByteArray()
        val header = JsonParser.parseString(String(seg(parts[0]))).asJsonObject
        require(header["alg"]?.asString == "RS256") { "Unsupported identity signature" }
        // Exactly one RSA key must match the header's kid; zero or several matches fail.
        val key = jwks.getAsJsonArray("keys").map { it.asJsonObject }
            .singleOrNull { it["kid"]?.asString == header["kid"]?.asString && it["kty"]?.asString == "RSA" }
            ?: error("Unknown identity signing key")
        // A key without "use" is accepted; any value other than "sig" is rejected.
        require(key["use"]?.asString.let { it == null || it == "sig" })
        // Signum 1 reads n and e as unsigned, so a leading byte with its high bit set is not taken
        // as negative.
        val public = KeyFactory.getInstance("RSA").generatePublic(
            RSAPublicKeySpec(BigInteger(1, seg(key["n"].asString)), BigInteger(1, seg(key["e"].asString)))
        )
        val ok = Signature.getInstance("SHA256withRSA").run {
            // The signature covers the still-encoded header and claims joined by '.', not the
            // decoded JSON.
            initVerify(public); update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII)); verify(seg(parts[2]))
        }
        require(ok) { "Invalid identity signature" }
        val claims = JsonParser.parseString(String(seg(parts[1]))).asJsonObject
        // Claims are parsed only after the signature passes; exp must be strictly later than now,
        // in seconds.
        require(claims["iss"]?.asString == ISSUER && claims["exp"].asLong > now) { "Expired or invalid identity" }
        val audience = claims["aud"]!!.let { if (it.isJsonArray) it.asJsonArray.map { v -> v.asString } else listOf(it.asString) }
        // With several audiences, azp must also name this client.
        require(client in audience && (audience.size == 1 || claims["azp"]?.asString == client)) { "Wrong identity audience" }
        // Allows 60 seconds of clock skew; a missing iat or nbf passes.
        require((claims["iat"]?.asLong ?: now + 60) <= now + 60 && (claims["nbf"]?.asLong ?: 0) <= now + 60)
        require(!claims["sub"]?.asString.isNullOrBlank())
        // The nonce is checked only when the caller supplies one.
        if (nonce != null) require(same(claims["nonce"]?.asString.orEmpty(), nonce)) { "Invalid sign-in nonce" }
        return claims
    }
}
