/*
 * Keeps every user choice in one SharedPreferences file, so the many short-lived SettingsManager
 * instances (activities, ChatGptAuth, BackupManager, UpdateChecker) always agree. API keys are
 * stored encrypted through KeyStoreHelper. Every read also touches a process-wide Compose state
 * that each write bumps, so a screen that shows a setting recomposes as soon as any instance
 * changes it.
 */
package com.sollarix.ai

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.StyleRes
import androidx.compose.runtime.mutableIntStateOf
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SettingsManager(context: Context) {
    private val appContext = context.applicationContext ?: context
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Reading the shared revision registers the caller with Compose; the value itself is unused.
    private fun <T> read(block: () -> T): T {
        revision.intValue
        return block()
    }

    private fun write(block: SharedPreferences.Editor.() -> Unit): Boolean {
        val ok = prefs.edit().apply(block).commit()
        revision.intValue++
        return ok
    }

    private fun string(key: String, default: String) = read { prefs.getString(key, null) ?: default }
    private fun bool(key: String, default: Boolean) = read { prefs.getBoolean(key, default) }
    private fun float(key: String, default: Float) = read { prefs.getFloat(key, default) }

    var selectedProvider: String
        get() = string("selected_provider", "OpenRouter")
        set(value) { write { putString("selected_provider", value) } }
    var selectedModel: String
        get() = string("selected_model", "")
        set(value) { write { putString("selected_model", value) } }
    var customProviders: List<Providers.Custom>
        get() = read {
            val json = prefs.getString("custom_providers", null)
            if (json == null) emptyList() else runCatching {
                gson.fromJson<List<Providers.Custom>>(json, object : TypeToken<List<Providers.Custom>>() {}.type)
            }.getOrNull().orEmpty()
        }
        set(value) { write { putString("custom_providers", gson.toJson(value)) } }

    var themeMode: String
        get() = string("theme_mode", "dynamic")
        set(value) { write { putString("theme_mode", value) } }
    var bubbleStyle: String
        get() = string("bubble_style", "tonal")
        set(value) { write { putString("bubble_style", value) } }
    var updateChannel: String
        get() = string("update_channel", BuildConfig.UPDATE_CHANNEL)
        set(value) { write { putString("update_channel", value) } }

    var customInstructions: String
        get() = string("custom_instructions", "")
        set(value) { write { putString("custom_instructions", value) } }
    var aiMemory: String
        get() = string("ai_memory", "")
        set(value) { write { putString("ai_memory", value) } }
    var agentMemory: String
        get() = string("agent_memory", "")
        set(value) { write { putString("agent_memory", value) } }

    var temperature: Float
        get() = float("temperature", 0.7f)
        set(value) { write { putFloat("temperature", value) } }
    var topP: Float
        get() = float("top_p", 1.0f)
        set(value) { write { putFloat("top_p", value) } }
    var maxTokens: Int
        get() = read { prefs.getInt("max_tokens", 4096) }
        set(value) { write { putInt("max_tokens", value) } }
    var frequencyPenalty: Float
        get() = float("frequency_penalty", 0f)
        set(value) { write { putFloat("frequency_penalty", value) } }
    var presencePenalty: Float
        get() = float("presence_penalty", 0f)
        set(value) { write { putFloat("presence_penalty", value) } }

    var streamingEnabled: Boolean
        get() = bool("streaming_enabled", true)
        set(value) { write { putBoolean("streaming_enabled", value) } }
    var showThinking: Boolean
        get() = bool("show_thinking", true)
        set(value) { write { putBoolean("show_thinking", value) } }
    var webSearchEnabled: Boolean
        get() = bool("web_search_enabled", false)
        set(value) { write { putBoolean("web_search_enabled", value) } }
    var toolsEnabled: Boolean
        get() = bool("tools_enabled", true)
        set(value) { write { putBoolean("tools_enabled", value) } }
    var showToolOutput: Boolean
        get() = bool("show_tool_output", true)
        set(value) { write { putBoolean("show_tool_output", value) } }
    // Copied, because SharedPreferences forbids changing the set it hands out.
    var disabledTools: Set<String>
        get() = read { prefs.getStringSet("disabled_tools", null)?.toSet() ?: emptySet() }
        set(value) { write { putStringSet("disabled_tools", value.toSet()) } }

    var backupIncludeChats: Boolean
        get() = bool("backup_include_chats", true)
        set(value) { write { putBoolean("backup_include_chats", value) } }
    var backupIncludeImages: Boolean
        get() = bool("backup_include_images", true)
        set(value) { write { putBoolean("backup_include_images", value) } }
    var backupIncludeKeys: Boolean
        get() = bool("backup_include_keys", true)
        set(value) { write { putBoolean("backup_include_keys", value) } }

    /** MCP server URLs, one per line in storage; blank lines are dropped. */
    var mcpEndpoints: List<String>
        get() = string("mcp_endpoints", "").lines().map { it.trim() }.filter { it.isNotEmpty() }
        set(value) { write { putString("mcp_endpoints", value.joinToString("\n")) } }

    /** True when the tool switch is on and at least one tool is still allowed. */
    val hasEnabledTools: Boolean
        get() = toolsEnabled.let { on ->
            val disabled = disabledTools
            ToolPolicy.choices.any { ToolPolicy.isAllowed(it, on, disabled) }
        }

    /** Throws IllegalArgumentException when the user has switched [name] off. */
    fun requireToolEnabled(name: String) = ToolPolicy.requireAllowed(name, toolsEnabled, disabledTools)

    /** Theme.AIChat is the app's only window style; the colours come from AIChatTheme. */
    @StyleRes
    fun activityThemeStyle(): Int = R.style.Theme_AIChat

    /**
     * Setup counts as done once a provider choice or any key has been saved: the key path, the
     * ChatGPT card and a restored backup all write one of them.
     */
    fun isSetupComplete(): Boolean = read {
        prefs.contains("selected_provider") || prefs.all.keys.any { it.startsWith(KEY_PREFIX) }
    }

    /** The decrypted key, or null when none is stored or it no longer decrypts. */
    fun getApiKey(provider: String): String? = read {
        prefs.getString(KEY_PREFIX + provider, null)?.let { KeyStoreHelper.decrypt(it) }
    }

    /**
     * Stores the trimmed key encrypted; null or blank removes it. False means it could not be
     * encrypted or written.
     */
    fun setApiKey(provider: String, key: String?): Boolean {
        val clean = key?.trim()
        if (clean.isNullOrEmpty()) return write { remove(KEY_PREFIX + provider) }
        val encrypted = KeyStoreHelper.encrypt(clean) ?: return false
        return write { putString(KEY_PREFIX + provider, encrypted) }
    }

    /** A key is stored and still decrypts to something non-blank. */
    fun hasApiKey(provider: String): Boolean = !getApiKey(provider).isNullOrBlank()

    /** An entry is stored, whether or not it can still be decrypted. */
    fun hasStoredApiKey(provider: String): Boolean = read { prefs.contains(KEY_PREFIX + provider) }

    /** Providers that can be used now, in Providers order; ChatGPT when its account is usable. */
    fun getAllConfiguredProviders(): List<String> =
        Providers.all(customProviders).map { it.name }.filter { name ->
            if (name == "ChatGPT") ChatGptAuth.get(appContext).usable else hasApiKey(name)
        }

    private companion object {
        const val PREFS = "ai_chat_settings"
        const val KEY_PREFIX = "api_key_"
        val gson = Gson()
        // Shared by all instances: any write makes every Compose reader of any instance recompose.
        val revision = mutableIntStateOf(0)
    }
}
