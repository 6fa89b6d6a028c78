/*
 * Manages several ChatGPT accounts whose OAuth registrations, tokens and cached model lists live
 * in one Store that is encrypted and written atomically to no-backup storage. Changes to the Store
 * go through save, which persists first and only then swaps the in-memory copy and bumps revision.
 * Changes that race with token use are made under mutex. signIn, select and signOut share one busy
 * flag and one job, so only one of them runs at a time, and they report failures through error and
 * networkProblem. accessToken hands out cached tokens or refreshes them, and activate fetches the
 * model catalog before making an account the active provider.
 */
package com.sollarix.ai

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response

/** Multi-account ChatGPT sign-in with credentials stored encrypted on the device. */
class ChatGptAuth private constructor(internal val context: Context) {

    companion object {
        @Volatile private var instance: ChatGptAuth? = null
        /**
         * Double-checked locking builds a single instance, and it holds the application context so
         * no Activity is kept alive.
         */
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: ChatGptAuth(context.applicationContext).also { instance = it }
        }
    }

    /**
     * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson can call,
     * and fields missing from the JSON keep these defaults.
     */
    internal data class Store(val hostId: String = "urn:uuid:${UUID.randomUUID()}", val accounts: List<Registration> = emptyList(), val active: String? = null, val pendingClient: String? = null)
    internal data class Registration(val clientId: String = "", val subject: String = "", val email: String = "", val tokens: Tokens? = null, val models: List<ModelInfo> = emptyList())
    internal data class Tokens(val access: String = "", val refresh: String? = null, val id: String = "", val expiresAt: Long = 0, val earliestRefreshAt: Long = 0, val scopes: Set<String> = emptySet()) {
        /**
         * Masks the credentials so logging a Registration or Store never prints token strings.
         */
        override fun toString() = "[protected credentials]"
    }

    data class Profile(
        val clientId: String,
        val subject: String,
        val email: String,
        val connected: Boolean,
        val planEnabled: Boolean,
    )

    internal val gson = Gson()
    /**
     * noBackupFilesDir keeps the encrypted file out of automatic backups, and AtomicFile lets an
     * interrupted write keep the previous contents.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, "chatgpt-credentials.enc"))
    internal val mutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null
    /**
     * Reads are lock-free through this volatile reference, and it is replaced only in save after a
     * successful write.
     */
    @Volatile internal var store = load()
        private set

    val revision = MutableStateFlow(0L)
    val busy = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)
    private val networkPrefs = context.getSharedPreferences("chatgpt_network", Context.MODE_PRIVATE)
    /**
     * Pushes the persisted setting into ChatGptHttp as soon as this object is constructed.
     */
    val secureDns = MutableStateFlow(networkPrefs.getBoolean("secure_dns_fallback", false)).also { ChatGptHttp.secureDnsFallback = it.value }
    fun setSecureDns(enabled: Boolean) {
        secureDns.value = enabled
        ChatGptHttp.secureDnsFallback = enabled
        networkPrefs.edit().putBoolean("secure_dns_fallback", enabled).apply()
    }
    val browserReturn = ChatGptBrowserReturn()
    val networkProblem = MutableStateFlow(false)
    /**
     * Has a side effect: it also sets networkProblem, true only when the failure is a DNS lookup.
     * Other messages are capped at 800 characters.
     */
    private fun describeError(exception: Exception): String {
        val dns = exception.chatGptDnsFailure()
        networkProblem.value = dns != null
        return if (dns != null) context.getString(R.string.chatgpt_dns_error, dns.host)
        else exception.message?.take(800) ?: context.getString(R.string.chatgpt_signin_error)
    }
    val checkingConnection = MutableStateFlow(false)
    /**
     * Holds client ids being signed out. A concurrent set is used because profiles and
     * ensureActive may read it while a sign-out is changing it.
     */
    private val signingOut = ConcurrentHashMap.newKeySet<String>()

    val profiles get() = store.accounts.map {
        val scopes = it.tokens?.scopes ?: emptySet<String>()
        Profile(
            clientId = it.clientId,
            subject = it.subject,
            email = it.email,
            connected = it.tokens != null && it.clientId !in signingOut,
            planEnabled = ChatGptOAuth.permitsInference(scopes),
        )
    }
    val activeClientId get() = store.active
    /**
     * True only when the active account has tokens, is not signing out, and has scopes that allow
     * inference.
     */
    val usable get() = profiles.any { it.clientId == store.active && it.connected && it.planEnabled }

    fun ensureActive(clientId: String) {
        // Throws CancellationException rather than an ordinary error, so the coroutine catch
        // blocks here rethrow it silently instead of reporting it.
        if (store.active != clientId || clientId in signingOut || !usable) {
            throw CancellationException("ChatGPT account changed or signed out")
        }
    }
    fun cachedModels(): List<ModelInfo> = store.accounts.firstOrNull { it.clientId == store.active }?.models.orEmpty()

    /**
     * Any failure (missing file, missing enc:v1: prefix, a decrypt failure or bad JSON) falls back
     * to a fresh Store with a new random hostId.
     */
    private fun load(): Store = runCatching {
        file.openRead().use { input ->
            val protectedDocument = input.readBytes().toString(Charsets.UTF_8)
            require(protectedDocument.startsWith("enc:v1:"))
            val json = KeyStoreHelper.decrypt(protectedDocument)
                ?: error("Cannot unlock ChatGPT credentials")
            gson.fromJson(json, Store::class.java)
        }
    }.getOrNull() ?: Store()

    internal fun save(next: Store) {
        // Encrypts before opening the file, so an encryption failure leaves both the file and the
        // in-memory store untouched.
        val encrypted = KeyStoreHelper.encrypt(gson.toJson(next))
            ?: error("Could not protect ChatGPT credentials")
        val out = file.startWrite()
        try {
            out.write(encrypted.toByteArray(Charsets.UTF_8))
            file.finishWrite(out)
        } catch (exception: Exception) {
            file.failWrite(out)
            throw exception
        }
        // Reached only after finishWrite succeeds, so memory never runs ahead of disk. The
        // revision bump tells observers to re-read profiles.
        store = next
        revision.value += 1
    }

    fun cancelSignIn() {
        browserReturn.cancel()
        job?.cancel()
    }

    fun signIn(
        clientId: String? = null,
        requestPlanConsent: Boolean = false,
        returnTo: ChatGptBrowserReturn.Target = ChatGptBrowserReturn.Target.SETTINGS,
    ) {
        // Ignores the call while another sign-in, select or sign-out is in progress.
        if (busy.value) return
        busy.value = true
        error.value = null
        networkProblem.value = false
        // Records the provider now. The new account is activated only if the user has not switched
        // providers during the browser round trip.
        val originalProvider = SettingsManager(context).selectedProvider
        job = scope.launch {
            try {
                val signedInClientId = performSignIn(clientId, requestPlanConsent, returnTo)
                // Fresh tokens end an earlier sign-out of this account, even if it is not activated.
                signingOut.remove(signedInClientId)
                // An account signed in without plan consent is stored but not activated.
                val authorized = profiles.first { it.clientId == signedInClientId }.planEnabled
                if (authorized && SettingsManager(context).selectedProvider == originalProvider) activate(signedInClientId)
            } catch (cancellation: CancellationException) { throw cancellation } catch (exception: Exception) {
                error.value = describeError(exception)
            } finally {
                busy.value = false
                job = null
            }
        }
    }

    fun select(clientId: String) {
        if (busy.value) return
        busy.value = true
        error.value = null
        networkProblem.value = false
        job = scope.launch {
            try {
                activate(clientId)
            } catch (cancellation: CancellationException) { throw cancellation } catch (exception: Exception) {
                error.value = describeError(exception)
            } finally {
                busy.value = false
                job = null
            }
        }
    }

    /**
     * The account is looked up by selectedClientId. If none matches, the pending client
     * registration from the store is used.
     */
    private suspend fun performSignIn(
        selectedClientId: String?,
        bindAuthorizedPlan: Boolean,
        returnTo: ChatGptBrowserReturn.Target,
    ): String = withContext(Dispatchers.IO) {
        checkingConnection.value = true
        // The discovery request doubles as a connectivity check, and checkingConnection is true
        // only while it runs.
        try { discovery() } finally { checkingConnection.value = false }
        val account = store.accounts.firstOrNull { it.clientId == selectedClientId }
        val clientId = account?.clientId ?: store.pendingClient
        mutex.withLock {
            // Rewrites the current store under the lock. This persists a freshly generated hostId
            // when the file was absent or unreadable.
            save(store)
        }
        val state = ChatGptOAuth.random()
        val verifier = ChatGptOAuth.random()
        val nonce = ChatGptOAuth.random()
        val loopback = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 1_000 }
        val callback = "http://127.0.0.1:${loopback.localPort}/auth/callback"
        coroutineScope {
            signInFlow(clientId, callback, state, verifier, nonce, account, returnTo, loopback, bindAuthorizedPlan)
        }
    }

    /**
     * Runs the browser round trip in LoopbackSignIn within the caller's scope. LoopbackSignIn takes
     * the nonce before the verifier, and bindAuthorizedPlan asks the server for consent again.
     */
    private suspend fun CoroutineScope.signInFlow(
        clientId: String?,
        callback: String,
        state: String,
        verifier: String,
        nonce: String,
        account: Registration?,
        returnTo: ChatGptBrowserReturn.Target,
        loopback: ServerSocket,
        bindAuthorizedPlan: Boolean,
    ): String = LoopbackSignIn(clientId, this@ChatGptAuth, callback, state, nonce, verifier, account, returnTo, loopback, bindAuthorizedPlan).run(this)

    // Response blocks for ChatGptHttp.use: each parser throws ChatGptHttp.failure on a non-2xx status.
    private fun tokenRequestHandler(): suspend (Response) -> JsonObject = ::parseTokenResponse
    private fun discoveryHandler(): suspend (Response) -> JsonObject = ::parseDiscovery
    private fun jwksHandler(): suspend (Response) -> JsonObject = ::parseJwks
    private fun catalogHandler(): suspend (Response) -> List<ModelInfo> = ::parseCatalog
    private fun revokeHandler(): suspend (Response) -> Unit = ::checkSignOutResponse

    private fun tokenValue(json: JsonObject, name: String): String? =
        json.get(name)?.takeUnless { it.isJsonNull }?.asString

    internal fun tokens(json: JsonObject, previous: Tokens? = null): Tokens {
        val tokenType = tokenValue(json, "token_type")
        require(tokenType == null || tokenType.equals("Bearer", ignoreCase = true))
        // A missing expires_in is treated as one hour. Values outside 1 to 86400 seconds are
        // rejected.
        val lifetime = json.get("expires_in")?.takeUnless { it.isJsonNull }?.asLong ?: 3_600L
        require(lifetime in 1..86_400)
        // If the response omits scope, the previous grant's scopes carry over, which is the usual
        // meaning of an omitted scope in a refresh response.
        val scopes = tokenValue(json, "scope")
            ?.split(' ')?.filterNot { it.isBlank() }?.toSet()
            ?: previous?.scopes.orEmpty()
        val access = tokenValue(json, "access_token").orEmpty()
        // A blank access token is tolerated only for grants that do not allow inference.
        if (ChatGptOAuth.permitsInference(scopes)) require(access.isNotBlank()) { "Missing authorized ChatGPT access token" }
        val now = System.currentTimeMillis() / 1000
        return Tokens(
            access = access,
            refresh = tokenValue(json, "refresh_token") ?: previous?.refresh,
            id = tokenValue(json, "id_token") ?: previous?.id.orEmpty(),
            expiresAt = now + lifetime,
            earliestRefreshAt = runCatching { json.get("earliest_refresh_at")?.asLong }.getOrNull() ?: 0L,
            scopes = scopes,
        )
    }

    internal suspend fun tokenRequest(form: FormBody): JsonObject {
        val request = Request.Builder().url("https://auth.openai.com/api/accounts/oauth/token")
            .post(form).build()
        return ChatGptHttp.use(request, block = tokenRequestHandler())
    }

    private fun trustedAuthUrl(value: String) {
        // Throws IllegalArgumentException unless the URL is HTTPS on auth.openai.com at port 443.
        // It is applied to endpoints taken from discovery before they are called.
        val url = value.toHttpUrl()
        require(url.isHttps && url.host == "auth.openai.com" && url.port == 443)
    }

    private suspend fun discovery(): JsonObject {
        val request = Request.Builder()
            .url("https://auth.openai.com/.well-known/openid-configuration").build()
        return ChatGptHttp.use(request, block = discoveryHandler())
    }

    internal suspend fun verify(token: String, clientId: String, nonce: String?): JsonObject {
        // Discovery is fetched on every verification, and the key set is downloaded only after its
        // URL passes trustedAuthUrl.
        val jwksUri = discovery().get("jwks_uri").asString
        trustedAuthUrl(jwksUri)
        val request = Request.Builder().url(jwksUri).build()
        val jwks = ChatGptHttp.use(request, block = jwksHandler())
        return ChatGptOAuth.verifyIdToken(token, jwks, clientId, nonce)
    }

    suspend fun accessToken(
        clientId: String,
        requireActive: Boolean = true,
    ): String = mutex.withLock {
        try {
            if (requireActive) ensureActive(clientId)
            val registration = store.accounts.firstOrNull { it.clientId == clientId }
                ?: error(context.getString(R.string.chatgpt_signin_required))
            val current = registration.tokens ?: error(context.getString(R.string.chatgpt_signin_required))
            if (!ChatGptOAuth.permitsInference(current.scopes)) throw IllegalArgumentException(context.getString(R.string.chatgpt_plan_permission))
            val now = System.currentTimeMillis() / 1000
            // The cached token is returned while it has more than 60 s left, or while refresh is
            // not yet allowed and it is still valid. Example: with now = 1000 and expiresAt =
            // 1050, 1050 > 1060 fails, but an earliestRefreshAt of 1200 still returns the cached
            // token.
            if (current.expiresAt > now + 60 || (current.earliestRefreshAt > now && current.expiresAt > now)) return@withLock current.access
            val refresh = current.refresh ?: error(context.getString(R.string.chatgpt_signin_required))
            val form = FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("client_id", clientId)
                .add("refresh_token", refresh)
                .add("resource", ChatGptOAuth.RESOURCE)
                .build()
            val tokenResponse = tokenRequest(form)
            val refreshedId = tokenResponse.get("id_token")?.takeUnless { it.isJsonNull }?.asString
            if (refreshedId != null) {
                // A refresh carries no nonce, so none is checked, but the subject must still match
                // the stored identity.
                val claims = verify(refreshedId, clientId, null)
                require(claims["sub"].asString == registration.subject) { "ChatGPT account identity changed" }
            }
            val updated = tokens(tokenResponse, current)
            // The refreshed tokens are saved before the scope check, so a downgraded grant is
            // still recorded.
            save(store.copy(accounts = store.accounts.map { if (it.clientId == clientId) it.copy(tokens = updated) else it }))
            if (!ChatGptOAuth.permitsInference(updated.scopes)) throw IllegalArgumentException(context.getString(R.string.chatgpt_plan_permission))
            updated.access
        } catch (exception: ChatGptApiException) {
            // These codes mean the refresh token can no longer be used. The account's in-flight
            // requests are cancelled and its tokens dropped so the UI shows it as disconnected,
            // and the error is still rethrown.
            if (exception.errorCode in setOf(
                    "invalid_grant", "invalid_refresh_token", "token_expired",
                    "refresh_token_expired", "refresh_token_invalidated", "refresh_token_reused",
                )
            ) {
                ChatGptHttp.cancelAccount(clientId)
                save(store.copy(accounts = store.accounts.map { if (it.clientId == clientId) it.copy(tokens = null) else it }))
            }
            throw exception
        }
    }

    suspend fun listModels(clientId: String? = activeClientId): List<ModelInfo> {
        val id = requireNotNull(clientId) { context.getString(R.string.chatgpt_signin_required) }
        // The null check yields an IllegalArgumentException carrying the sign-in-required message.
        return catalog(id, accessToken(id))
    }

    private suspend fun catalog(clientId: String, token: String): List<ModelInfo> {
        val request = Request.Builder().url("https://api.openai.com/v1/models")
            .header("Authorization", "Bearer $token").build()
        return ChatGptHttp.use(request, account = clientId, block = catalogHandler())
    }

    suspend fun activate(clientId: String) {
        // requireActive is false because the account being activated is usually not the active one
        // yet.
        val models = catalog(clientId, accessToken(clientId, false))
        require(models.isNotEmpty()) { context.getString(R.string.chatgpt_no_models) }
        mutex.withLock {
            // Cancels requests of the previously active account, but not when the same account is
            // activated again.
            store.active?.takeIf { it != clientId }?.let { ChatGptHttp.cancelAccount(it) }
            // Clears any leftover sign-out mark so the account reads as connected again.
            signingOut.remove(clientId)
            save(store.copy(accounts = store.accounts.map { if (it.clientId == clientId) it.copy(models = models) else it }, active = clientId))
        }
        val settings = SettingsManager(context)
        settings.selectedProvider = "ChatGPT"
        // Keeps the user's selected model if the new catalog offers it; otherwise it falls back to
        // the first model listed.
        if (models.none { it.id == settings.selectedModel }) settings.selectedModel = models.first().id
    }

    fun signOut(clientId: String) {
        if (busy.value) return
        busy.value = true
        error.value = null
        networkProblem.value = false
        // Marking the account and bumping revision right away makes the UI and ensureActive treat
        // it as signed out before any network call.
        signingOut += clientId
        revision.value += 1
        ChatGptHttp.cancelAccount(clientId)
        job = scope.launch {
            try {
                val remoteRevoked = mutex.withLock {
                    val refresh = store.accounts.firstOrNull { it.clientId == clientId }?.tokens?.refresh
                    // Without a refresh token there is nothing to revoke remotely, so that case
                    // counts as revoked.
                    var revoked = refresh == null
                    // Revocation is tried at most twice, with a 500 ms pause after the first
                    // failure.
                    if (refresh != null) for (attempt in 0..1) try {
                        val endpoint = discovery()["revocation_endpoint"].asString
                        trustedAuthUrl(endpoint)
                        val request = Request.Builder().url(endpoint).post(
                            FormBody.Builder()
                                .add("token", refresh)
                                .add("token_type_hint", "refresh_token")
                                .add("client_id", clientId)
                                .build(),
                        ).build()
                        ChatGptHttp.use(request, block = revokeHandler())
                        revoked = true
                        break
                    } catch (cancellation: CancellationException) { throw cancellation } catch (_: Exception) {
                        if (attempt == 0) delay(500)
                    }
                    // Tokens are cleared locally whether or not revocation succeeded.
                    save(store.copy(accounts = store.accounts.map {
                        if (it.clientId == clientId) it.copy(tokens = null) else it
                    }))
                    revoked
                }
                if (!remoteRevoked) error.value = context.getString(R.string.chatgpt_revoke_unconfirmed)
            } catch (cancellation: CancellationException) {
                // NonCancellable lets the local clear and its lock acquisition finish even though
                // this coroutine was cancelled.
                val cleared = withContext(NonCancellable) {
                    runCatching {
                        ChatGptHttp.cancelAccount(clientId)
                        mutex.withLock {
                            val current = store
                            // Saves only if tokens are still present, skipping a write when the
                            // main path already cleared them.
                            if (current.accounts.any { it.clientId == clientId && it.tokens != null }) {
                                save(current.copy(accounts = current.accounts.map {
                                    if (it.clientId == clientId) it.copy(tokens = null) else it
                                }))
                            }
                        }
                    }.isSuccess
                }
                // Reports a local-only sign-out when the clear succeeded, and a local failure
                // otherwise.
                error.value = context.getString(
                    if (cleared) R.string.chatgpt_revoke_unconfirmed else R.string.chatgpt_local_signout_failed,
                )
                throw cancellation
            } catch (exception: Exception) {
                error.value = describeError(exception)
            } finally {
                busy.value = false
                job = null
            }
        }
    }
}
