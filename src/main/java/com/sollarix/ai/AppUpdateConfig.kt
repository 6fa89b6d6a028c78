/*
 * One update feed entry (mirror.json or debug/mirror.json) as Gson reads it through Retrofit. Every
 * field has a default so Gson finds a no-argument constructor and a key the feed leaves out reads as
 * 0, false or null.
 */
package com.sollarix.ai

data class AppUpdateConfig(
    // Null matches any package (UpdateChannels.accepts).
    val appPackageName: String? = null,
    // Null counts as the release channel.
    val channel: String? = null,
    val appLatestCodeVersion: Int = 0,
    val appLatestVersion: String? = null,
    val minVersionCode: Int = 0,
    val updateRequired: Boolean = false,
    val downloadUrl: String? = null,
    // Hex SHA-256 of the APK; blank means the download is not verified.
    val apkSha256: String? = null,
    val apkSizeBytes: Long = 0L,
    val buildNumber: String? = null,
    // One note per line, each optionally starting with "- ".
    val changelog: String? = null,
)
