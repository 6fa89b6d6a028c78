/*
 * Formats the time for prompts: a UTC timestamp, and a sentence giving local time, zone id and
 * UTC.
 */
package com.sollarix.ai

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object AppClock {
    fun utcTimestamp(now: Date = Date()): String {
        // Built per call because SimpleDateFormat is not thread-safe, so a shared instance could
        // garble output across threads.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(now)
    }

    fun context(now: Date = Date(), zone: TimeZone = TimeZone.getDefault()): String {
        // XXX prints the offset as +02:00, or Z for UTC.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        format.timeZone = zone
        return "Current device date and time: ${format.format(now)} (${zone.id}). " +
            "UTC: ${utcTimestamp(now)}. Use this date for today and relative dates; " +
            "dates in older messages or memory may be stale. Use the time tool if you need a refreshed timestamp."
    }
}
