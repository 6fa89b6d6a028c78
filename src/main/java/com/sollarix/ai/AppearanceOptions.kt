/*
 * Maps any stored theme or bubble string onto one of the listed options, so callers never receive
 * an unknown value.
 */
package com.sollarix.ai

object AppearanceOptions {
    val themes = listOf("dynamic", "light", "amoled", "midnight", "ocean", "forest", "sunset")
    val bubbles = listOf("outlined", "filled", "tonal", "classic")

    // Older theme names map to a current theme; unknown values fall back to "dynamic".
    fun theme(value: String): String = when (value) {
        "old_android" -> "forest"
        "holo" -> "ocean"
        "compact" -> "dynamic"
        else -> value.takeIf { it in themes } ?: "dynamic"
    }
    /**
     * Empty or unlisted styles, including case variants such as "Tonal", become "tonal".
     */
    fun bubble(value: String): String = value.takeIf { it in bubbles } ?: "tonal"
}
