/*
 * Turns a stored channel string into the feed path, the preference key and the config filter the
 * update code uses; any value other than debug counts as release.
 */
package com.sollarix.ai

object UpdateChannels {
    const val RELEASE = "release"
    const val DEBUG = "debug"
    val all = listOf(RELEASE, DEBUG)
    const val BASE_URL = "https://updates.example/update-mirror/main/"

    fun normalize(value: String): String = if (value == DEBUG) DEBUG else RELEASE

    fun feed(value: String): String {
        return if (normalize(value) == DEBUG) "debug/mirror.json" else "mirror.json"
    }

    fun cacheKey(key: String, channel: String): String {
        // Release keeps the bare key, so "latest_code" stays as is, while debug turns it into
        // "latest_code_debug".
        return if (normalize(channel) == RELEASE) key else "${key}_$channel"
    }

    fun accepts(config: AppUpdateConfig, channel: String, packageName: String): Boolean {
        // A config with no package name matches any package, and a config with no channel counts
        // as release.
        return (config.appPackageName == null || config.appPackageName == packageName) &&
            (config.channel ?: RELEASE) == normalize(channel)
    }
}
