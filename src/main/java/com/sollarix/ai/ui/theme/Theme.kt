/*
 * The app's Compose theme. AIChatTheme turns a stored theme key (see AppearanceOptions) into a
 * Material 3 colour scheme built from the palettes in Color.kt and the swatch colours that the
 * appearance sheet shows, and sets the Google Sans Rounded typography. Every activity wraps its
 * screen in it, so a theme chosen in the appearance sheet applies app-wide.
 */
package com.sollarix.ai.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontWeight
import com.sollarix.ai.AppearanceOptions
import com.sollarix.ai.R

// OptionalLocal: a font resource that cannot be loaded falls back to the system font instead of
// failing the first frame.
private fun rounded(res: Int, weight: FontWeight) =
    Font(res, weight, loadingStrategy = FontLoadingStrategy.OptionalLocal)

private val GoogleSansRounded = FontFamily(
    rounded(R.font.google_sans_rounded_thin, FontWeight.Thin),
    rounded(R.font.google_sans_rounded_extralight, FontWeight.ExtraLight),
    rounded(R.font.google_sans_rounded_light, FontWeight.Light),
    rounded(R.font.google_sans_rounded_regular, FontWeight.Normal),
    rounded(R.font.google_sans_rounded_medium, FontWeight.Medium),
    rounded(R.font.google_sans_rounded_bold, FontWeight.Bold),
)

private val AppTypography: Typography = Typography().run {
    fun TextStyle.r() = copy(fontFamily = GoogleSansRounded)
    copy(
        displayLarge = displayLarge.r(), displayMedium = displayMedium.r(), displaySmall = displaySmall.r(),
        headlineLarge = headlineLarge.r(), headlineMedium = headlineMedium.r(), headlineSmall = headlineSmall.r(),
        titleLarge = titleLarge.r(), titleMedium = titleMedium.r(), titleSmall = titleSmall.r(),
        bodyLarge = bodyLarge.r(), bodyMedium = bodyMedium.r(), bodySmall = bodySmall.r(),
        labelLarge = labelLarge.r(), labelMedium = labelMedium.r(), labelSmall = labelSmall.r(),
    )
}

// Expressive accents on the given dark surfaces; the default is the AMOLED-black set.
private fun expressiveDark(
    background: Color = AmoledBackground,
    surface: Color = AmoledSurface,
    container: Color = AmoledSurfaceContainer,
) = darkColorScheme(
    primary = ExpressivePrimary, onPrimary = ExpressiveOnPrimary,
    primaryContainer = ExpressivePrimaryContainer, onPrimaryContainer = ExpressiveOnPrimaryContainer,
    secondary = ExpressiveSecondary, onSecondary = ExpressiveOnSecondary,
    secondaryContainer = ExpressiveSecondaryContainer, onSecondaryContainer = ExpressiveOnSecondaryContainer,
    tertiary = ExpressiveTertiary, onTertiary = ExpressiveOnTertiary,
    tertiaryContainer = ExpressiveTertiaryContainer, onTertiaryContainer = ExpressiveOnTertiaryContainer,
    background = background, surface = surface, surfaceVariant = AmoledSurfaceVariant,
    surfaceContainerLowest = AmoledSurfaceContainerLowest, surfaceContainerLow = AmoledSurfaceContainerLow,
    surfaceContainer = container, surfaceContainerHigh = AmoledSurfaceContainerHigh,
    surfaceContainerHighest = AmoledSurfaceContainerHighest,
    outline = AmoledOutline, outlineVariant = AmoledOutlineVariant,
)

private val LightScheme = lightColorScheme(
    background = LightBackground, surface = LightSurface,
    surfaceContainerLowest = LightSurfaceContainerLowest, surfaceContainerLow = LightSurfaceContainerLow,
    surfaceContainer = LightSurfaceContainer, surfaceContainerHigh = LightSurfaceContainerHigh,
    surfaceContainerHighest = LightSurfaceContainerHighest,
    outline = LightOutline, outlineVariant = LightOutlineVariant,
)

// A dark scheme seeded from one swatch colour (the one the appearance sheet shows for the theme):
// containers are the seed darkened, surfaces a faint tint of it over near-black.
private fun seeded(seed: Color, error: Color? = null): ColorScheme {
    val base = darkColorScheme()
    fun tint(f: Float) = lerp(Color(0xFF0C0D10), seed, f)
    return darkColorScheme(
        primary = seed, onPrimary = lerp(seed, Color.Black, 0.8f),
        primaryContainer = lerp(seed, Color.Black, 0.6f), onPrimaryContainer = lerp(seed, Color.White, 0.7f),
        secondary = lerp(seed, Color.White, 0.3f), onSecondary = lerp(seed, Color.Black, 0.8f),
        secondaryContainer = lerp(seed, Color.Black, 0.7f), onSecondaryContainer = lerp(seed, Color.White, 0.75f),
        background = tint(0.03f), surface = tint(0.04f), surfaceVariant = tint(0.12f),
        surfaceContainerLowest = tint(0.02f), surfaceContainerLow = tint(0.06f), surfaceContainer = tint(0.09f),
        surfaceContainerHigh = tint(0.12f), surfaceContainerHighest = tint(0.16f),
        outline = tint(0.35f), outlineVariant = tint(0.2f),
        error = error ?: base.error,
    )
}

/**
 * Applies [themeMode] (any stored value; legacy and unknown keys are normalised by
 * AppearanceOptions.theme) to [content].
 */
@Composable
fun AIChatTheme(themeMode: String, content: @Composable () -> Unit) {
    val context = LocalContext.current
    val scheme = when (AppearanceOptions.theme(themeMode)) {
        "light" -> LightScheme
        "amoled" -> expressiveDark()
        "midnight" -> seeded(Color(0xFFB9A5FF))
        "ocean" -> seeded(Color(0xFF71CBF4), HoloError) // replaces the legacy "holo" theme
        "forest" -> seeded(Color(0xFF8EC79B), OldAndroidError) // replaces legacy "old_android"
        "sunset" -> seeded(Color(0xFFE59A8E))
        // "dynamic": wallpaper colours on Android 12+, the expressive palette below that.
        else -> when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                if (isSystemInDarkTheme()) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
            else -> expressiveDark(Color(0xFF101114), Color(0xFF121317), Color(0xFF1C1E24))
        }
    }
    MaterialTheme(colorScheme = scheme, typography = AppTypography, content = content)
}
