/*
 * Keeps a per-channel cache in SharedPreferences of the newest build the remote update feed
 * reports, and notifies when that build beats the installed version code. checkInBackground checks
 * a stored last-check time and fetches the selected channel's feed on the IO dispatcher. It
 * filters the result through UpdateChannels.accepts, writes the code, name and time, and then
 * posts a notification on Main. remember writes the same keys for a config fetched elsewhere,
 * while the readers and clear work with the channel currently set in SettingsManager. Every key
 * goes through UpdateChannels.cacheKey, so release and debug entries never overwrite each other.
 */
package com.sollarix.ai

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Polls the update mirror at most once per [MIN_CHECK_GAP_MS].
 */
object UpdateChecker {

    private const val PREFS = "update_checker"
    private const val KEY_LAST_CHECK = "last_check_ms"
    private const val KEY_LATEST_CODE = "latest_code"
    private const val KEY_LATEST_NAME = "latest_name"

    private const val MIN_CHECK_GAP_MS = 30 * 60 * 1000L // 30 minutes

    private const val CHANNEL_ID = "ai_chat_updates"
    private const val NOTIF_ID = 42

    /**
     * Read fresh on each call, so a channel switch in settings applies to the next read without
     * any restart.
     */
    private fun channel(context: Context): String =
        SettingsManager(context).updateChannel

    private fun key(context: Context, value: String): String =
        UpdateChannels.cacheKey(value, channel(context))

    /** Last version code seen remotely; 0 if never checked. */
    fun latestAvailableCode(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(key(context, KEY_LATEST_CODE), 0)

    /**
     * Null until a name has been stored for the current channel; putString with a null name
     * removes the key, so a config without a name also leads back to null.
     */
    fun latestAvailableName(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key(context, KEY_LATEST_NAME), null)

    /** True when the remote mirror reports a strictly newer version than the installed build. */
    fun isUpdateAvailable(context: Context): Boolean {
        val latest = latestAvailableCode(context)
        // The zero check covers a channel that was never fetched, because 0 is the read default.
        return latest > 0 && latest > currentCode(context)
    }

    /**
     * Falls back to a fixed code when package info cannot be read, so the comparisons still have a
     * number to use.
     */
    private fun currentCode(context: Context): Int = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    } catch (e: Exception) {
        BuildConfig.VERSION_CODE
    }

    /**
     * Checks the mirror if enough time has passed since the last check. Caches the
     * result and posts a notification when a newer build exists. No-op otherwise.
     * Safe to call repeatedly — it throttles itself.
     */
    fun checkInBackground(context: Context, scope: CoroutineScope) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val selectedChannel = channel(app)
        // The keys are built once from the channel read here, so one check always writes to a
        // single channel even if the setting changes during the fetch.
        val lastCheckKey = UpdateChannels.cacheKey(KEY_LAST_CHECK, selectedChannel)
        val latestCodeKey = UpdateChannels.cacheKey(KEY_LATEST_CODE, selectedChannel)
        val latestNameKey = UpdateChannels.cacheKey(KEY_LATEST_NAME, selectedChannel)
        val now = System.currentTimeMillis()
        // If the last check was 20 minutes ago, 20 is less than 30, so the call returns; a missing
        // timestamp reads as 0, so the first call on a channel always fetches.
        if (now - prefs.getLong(lastCheckKey, 0L) < MIN_CHECK_GAP_MS) return
        scope.launch(Dispatchers.IO) {
            try {
                // A new client is built for each check, with 6 seconds allowed to connect and 10
                // seconds for the whole call.
                val client = OkHttpClient.Builder()
                    .connectTimeout(6, TimeUnit.SECONDS)
                    .callTimeout(10, TimeUnit.SECONDS)
                    .build()
                val api = Retrofit.Builder()
                    .baseUrl(UpdateChannels.BASE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(UpdateApi::class.java)
                // The feed path is relative, so it resolves against UpdateChannels.BASE_URL, for example to
                // mirror.json or debug/mirror.json.
                val config = api.getUpdateConfig(UpdateChannels.feed(selectedChannel))
                // A rejected config, like any exception below, leaves the last-check time
                // unwritten, so the next call fetches again instead of waiting out the gap.
                if (!UpdateChannels.accepts(config, selectedChannel, app.packageName)) return@launch
                val remoteCode = config.appLatestCodeVersion
                val remoteName = config.appLatestVersion
                // Stored even when the build is not newer, so the cache always holds the feed's
                // latest answer and the gap starts again.
                prefs.edit()
                    .putLong(lastCheckKey, System.currentTimeMillis())
                    .putInt(latestCodeKey, remoteCode)
                    .putString(latestNameKey, remoteName)
                    .apply()
                // The channel is read again because the user may have switched channels during the
                // fetch, and a notification for a channel no longer selected would be stale.
                if (remoteCode > currentCode(app) && channel(app) == selectedChannel) {
                    withContext(Dispatchers.Main) {
                        // A config without a version name still gets a readable label in the
                        // notification text.
                        postNotification(app, remoteName ?: "newer build", remoteCode)
                    }
                }
            } catch (e: CancellationException) {
                throw e // never swallow cooperative cancellation
            } catch (e: Exception) {
                // Network down / mirror unreachable — stay silent, try again next time.
            }
        }
    }

    private fun postNotification(context: Context, versionName: String, versionCode: Int) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O on; creating one whose ID already exists
        // does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.update_notification_channel),
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = context.getString(R.string.update_notification_description)
                }
            )
        }
        // Tapping the notification opens UpdateActivity in a new task and clears the activities
        // above it; FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        val openApp = PendingIntent.getActivity(
            context, 0,
            Intent(context, UpdateActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(context.getString(R.string.update_notification_title))
            .setContentText(context.getString(R.string.update_notification_text, versionName))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(openApp)
            .setAutoCancel(true)
            .build()
        // From Android 13 on, posting needs the runtime notification permission; without it the
        // update is still cached but nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        // If the platform still refuses with a SecurityException, the notification is silently
        // dropped.
        try { nm.notify(NOTIF_ID, notif) } catch (se: SecurityException) { }
    }

    /** Stores a fetched config in the cache when it matches the selected channel and this package. */
    fun remember(context: Context, config: AppUpdateConfig, selectedChannel: String) {
        // The same filter as the background check is used, so a config for another package or
        // channel never enters the cache.
        if (!UpdateChannels.accepts(config, selectedChannel, context.packageName)) return
        // Writes the same keys as checkInBackground, including the time, so remembering a config
        // also restarts the gap before the next background fetch.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(UpdateChannels.cacheKey(KEY_LAST_CHECK, selectedChannel), System.currentTimeMillis())
            .putInt(UpdateChannels.cacheKey(KEY_LATEST_CODE, selectedChannel), config.appLatestCodeVersion)
            .putString(UpdateChannels.cacheKey(KEY_LATEST_NAME, selectedChannel), config.appLatestVersion)
            .apply()
    }

    /** Drops the cached update info for the current channel and cancels the update notification. */
    fun clear(context: Context) {
        // Only the current channel's keys are removed, and dropping the last-check time lets the
        // next checkInBackground fetch at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(key(context, KEY_LATEST_CODE))
            .remove(key(context, KEY_LATEST_NAME))
            .remove(key(context, KEY_LAST_CHECK))
            .apply()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancels the one update notification by its fixed ID, whichever channel posted it.
        nm.cancel(NOTIF_ID)
    }

}
