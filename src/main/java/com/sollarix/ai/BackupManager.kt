package com.sollarix.ai

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Backs up / restores all conversations + settings + API keys as one file.
 *
 * File format: plain header + AES-GCM ciphertext.
 *
 * MAGIC (12 bytes "AICHATBACKUP") + VERSION (1 byte, 0x02) + SALT (16 bytes) +
 * IV (12 bytes) + AEAD ciphertext. The AES key is derived from the user
 * password and the salt.
 * Version 1 (legacy) files carry no salt and open with a signing-cert-derived
 * key.
 *
 * Imports refuse embedded images larger than 25 MB.
 */
object BackupManager {

    private const val MAGIC = "AICHATBACKUP"
    private const val VERSION = 2

    /** Max decoded size of a single embedded image on import. */
    private const val MAX_EMBEDDED_IMAGE_BYTES = 25 * 1024 * 1024

    /**
     * Cap on the backup file size read by import; export keeps the JSON
     * below it so the written file can be read back.
     */
    private const val MAX_BACKUP_BYTES = 64 * 1024 * 1024

    private val gson = Gson()

    data class Backup(
        val version: Int = VERSION,
        val createdAt: String = "",
        val conversations: List<Conversation> = emptyList(),
        val settings: BackupSettings = BackupSettings(),
        val apiKeys: Map<String, String?> = emptyMap(),
        val images: Map<String, String> = emptyMap()
        // original local image path -> base64 image bytes (import restores them into app storage and rewrites paths)
    )

    data class BackupSettings(
        val customInstructions: String = "",
        val aiMemory: String = "",
        val agentMemory: String = "",
        val themeMode: String = "dynamic",
        val temperature: Float = 0.7f,
        val topP: Float = 1.0f,
        val maxTokens: Int = 4096,
        val frequencyPenalty: Float = 0.0f,
        val presencePenalty: Float = 0.0f,
        val streamingEnabled: Boolean = true,
        val showThinking: Boolean = true,
        val webSearchEnabled: Boolean = false,
        val toolsEnabled: Boolean = true,
        val disabledTools: Set<String>? = null,
        val showToolOutput: Boolean = true,
        val customProviders: List<Providers.Custom> = emptyList(),
        val selectedProvider: String? = null,
        val selectedModel: String? = null,
        val bubbleStyle: String = "tonal",
        // nullable so pre-feature backups don't clobber current channel
        val updateChannel: String? = null
    )

    /**
     * Categories the user can leave out of a backup. Defaults include
     * everything.
     */
    data class ExportOptions(
        val conversations: Boolean = true,
        val images: Boolean = true,
        val apiKeys: Boolean = true
    )

    /**
     * Legacy v1 key: tied to the APK signing certificate. Only used to
     * decrypt version 1 backups.
     */
    private fun legacyKey(context: Context): SecretKey {
        val certHash = AppSigning.signingCertSha256(context)
        val seed = certHash ?: "fallback"
        val salt = "AIChatBackupSalt-v1".toByteArray()
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(seed.toByteArray())
        digest.update(salt)
        val keyBytes = digest.digest()
        return SecretKeySpec(keyBytes, "AES")
    }

    fun export(
        context: Context,
        uri: Uri,
        password: CharArray,
        options: ExportOptions = ExportOptions()
    ): Boolean {
        return try {
            val store = ConversationStore(context)
            val conversations = if (options.conversations) {
                store.listConversations().mapNotNull { store.loadConversation(it.id) }
            } else emptyList()
            val sm = SettingsManager(context)

            val settings = BackupSettings(
                customInstructions = sm.customInstructions,
                aiMemory = sm.aiMemory,
                agentMemory = sm.agentMemory,
                themeMode = sm.themeMode,
                temperature = sm.temperature,
                topP = sm.topP,
                maxTokens = sm.maxTokens,
                frequencyPenalty = sm.frequencyPenalty,
                presencePenalty = sm.presencePenalty,
                streamingEnabled = sm.streamingEnabled,
                showThinking = sm.showThinking,
                webSearchEnabled = sm.webSearchEnabled,
                toolsEnabled = sm.toolsEnabled,
                disabledTools = sm.disabledTools,
                showToolOutput = sm.showToolOutput,
                customProviders = sm.customProviders,
                selectedProvider = sm.selectedProvider,
                selectedModel = sm.selectedModel,
                bubbleStyle = sm.bubbleStyle,
                updateChannel = sm.updateChannel
            )

            val apiKeys = if (options.apiKeys) {
                val providerNames = Providers.ALL.map { it.name } + sm.customProviders.map { it.name }
                providerNames.associateWith { sm.getApiKey(it) }
            } else emptyMap()

            // Only app-private "img_" files directly in filesDir may be
            // embedded; any other path aborts the export.
            val images = if (options.images) {
                conversations.flatMap { it.messages }
                    .mapNotNull { it.localImageUrl }
                    .distinct()
                    .associateWith { path ->
                        val file = File(path).canonicalFile
                        require(
                            file.parentFile == context.filesDir.canonicalFile &&
                                file.name.startsWith("img_")
                        )
                        Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                    }
            } else emptyMap()

            val backup = Backup(
                createdAt = AppClock.utcTimestamp(),
                conversations = conversations,
                settings = settings,
                apiKeys = apiKeys,
                images = images
            )

            val json = gson.toJson(backup)
            // Reject the export rather than produce a file the import
            // path will refuse to read; leaves room for header and tag.
            require(json.toByteArray(Charsets.UTF_8).size <= MAX_BACKUP_BYTES - 128)
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val key = BackupCrypto.deriveKey(password, salt)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val iv = cipher.iv
            val ciphertext = cipher.doFinal(json.toByteArray(Charsets.UTF_8))

            context.contentResolver.openOutputStream(uri, "wt")?.use { out ->
                out.write(MAGIC.toByteArray(Charsets.UTF_8))
                out.write(VERSION)
                out.write(salt)
                out.write(iv)
                out.write(ciphertext)
                out.flush()
            } ?: return false
            true
        } catch (e: Exception) {
            Log.e("BackupManager", "Export failed", e)
            false
        }
    }

    /** Like [import], but throws when the backup could not be restored. */
    fun restore(context: Context, uri: Uri, password: CharArray) {
        check(import(context, uri, password)) { "Backup restore failed" }
    }

    /** True when the backup was read and applied. */
    fun import(context: Context, uri: Uri, password: CharArray): Boolean {
        try {
            val bytes = context.contentResolver.openInputStream(uri)?.use {
                // Read the whole file, capped at MAX_BACKUP_BYTES so a
                // crafted backup file can't exhaust memory.
                val baos = ByteArrayOutputStream()
                val buf = ByteArray(8 * 1024)
                while (true) {
                    val read = it.read(buf)
                    if (read < 0) break
                    require(baos.size() + read <= MAX_BACKUP_BYTES)
                    baos.write(buf, 0, read)
                }
                baos.toByteArray()
            } ?: return false

            val magicBytes = MAGIC.toByteArray(Charsets.UTF_8)
            if (bytes.size < magicBytes.size + 1 + 12) return false
            val magic = bytes.copyOfRange(0, magicBytes.size)
            if (!magic.contentEquals(magicBytes)) return false
            val version = bytes[magicBytes.size].toInt()
            if (version !in 1..2) return false

            val saltLen = if (version == 2) 16 else 0
            val saltOff = magicBytes.size + 1
            val ivOffset = saltOff + saltLen
            val ciphertextOffset = ivOffset + 12
            if (bytes.size < ciphertextOffset + 16) return false

            val salt = bytes.copyOfRange(saltOff, ivOffset)
            val iv = bytes.copyOfRange(ivOffset, ciphertextOffset)
            val ciphertext = bytes.copyOfRange(ciphertextOffset, bytes.size)

            val key: SecretKey =
                if (version == 1) legacyKey(context) else BackupCrypto.deriveKey(password, salt)

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            val plaintext = cipher.doFinal(ciphertext)

            val jsonType = object : TypeToken<Backup>() {}.type
            val backup: Backup = gson.fromJson(String(plaintext, Charsets.UTF_8), jsonType)
                ?: return false

            val store = ConversationStore(context)
            // Conversation ids must be valid and unique, and message ids
            // unique within each conversation, before anything is written.
            for (conv in backup.conversations) {
                ConversationIds.requireValid(conv.id)
            }
            require(backup.conversations.map { it.id }.distinct().size == backup.conversations.size)
            require(backup.conversations.all { conv ->
                conv.messages.map { it.id }.distinct().size == conv.messages.size
            })

            val imageMap = mutableMapOf<String, String>()
            for ((name, b64) in backup.images) {
                // Refuse oversized embedded images before writing them to
                // app storage.
                val decoded = Base64.decode(b64, Base64.NO_WRAP)
                require(decoded.size <= MAX_EMBEDDED_IMAGE_BYTES)
                val dest = File(context.filesDir, "img_${UUID.randomUUID()}.jpg")
                dest.writeBytes(decoded)
                imageMap[name] = dest.absolutePath
            }

            for (conv in backup.conversations) {
                val updated = conv.messages.map { msg ->
                    msg.copy(localImageUrl = imageMap[msg.localImageUrl], isStreaming = false)
                }
                store.saveConversation(conv.copy(messages = updated))
            }

            val sm = SettingsManager(context)
            val s = backup.settings
            sm.customInstructions = s.customInstructions
            sm.aiMemory = s.aiMemory
            sm.agentMemory = s.agentMemory
            sm.themeMode = s.themeMode
            sm.bubbleStyle = s.bubbleStyle
            // updateChannel is nullable: skip when absent so an older
            // backup doesn't reset the current selection.
            s.updateChannel?.let { sm.updateChannel = it }
            sm.temperature = s.temperature
            sm.topP = s.topP
            sm.maxTokens = s.maxTokens
            sm.frequencyPenalty = s.frequencyPenalty
            sm.presencePenalty = s.presencePenalty
            sm.streamingEnabled = s.streamingEnabled
            sm.showThinking = s.showThinking
            sm.webSearchEnabled = s.webSearchEnabled
            sm.toolsEnabled = s.toolsEnabled
            // disabledTools is nullable: skip when absent so an older
            // backup doesn't wipe the current set.
            s.disabledTools?.let { sm.disabledTools = it }
            sm.showToolOutput = s.showToolOutput
            sm.customProviders = s.customProviders
            // Persist every non-blank imported API key; a rejected key
            // fails the import.
            for ((provider, key) in backup.apiKeys) {
                if (key.isNullOrBlank()) continue
                check(sm.setApiKey(provider, key))
            }

            // Restore the selected provider only if it has an API key;
            // otherwise fall back to the first provider with an imported key.
            // The model is kept only for the originally selected provider.
            val wanted = s.selectedProvider
                ?.takeIf { sm.hasApiKey(it) }
                ?: backup.apiKeys.entries
                    .firstOrNull { !it.value.isNullOrBlank() }?.key
            if (wanted != null && Providers.all(sm.customProviders).any { it.name == wanted }) {
                sm.selectedProvider = wanted
                sm.selectedModel = s.selectedModel?.takeIf { wanted == s.selectedProvider }
                    ?: Providers.defaultModel(wanted, sm.customProviders)
            }
            return true
        } catch (e: Exception) {
            Log.e("BackupManager", "Import failed", e)
            return false
        }
    }
}
