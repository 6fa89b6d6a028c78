/*
 * Defines fixed, fully opaque colors for four palettes: an expressive accent set, AMOLED-black and
 * light surface tiers, an older-Android set and a Holo set. They are top-level read-only vals with
 * no logic or shared mutable state, so any caller can combine them into a color scheme in any
 * order.
 */
package com.sollarix.ai.ui.theme

import androidx.compose.ui.graphics.Color

// Material Expressive Theme - Primary Brand Colors
val ExpressivePrimary = Color(0xFFA8C7FA)
/**
 * Color(Long) reads its argument as 0xAARRGGBB, so the leading FF keeps every value here opaque.
 * Each On color pairs by name with its base color, so changing one of a pair means rechecking the
 * other's contrast.
 */
val ExpressiveOnPrimary = Color(0xFF062E6F)
val ExpressivePrimaryContainer = Color(0xFF1E3A5F)
val ExpressiveOnPrimaryContainer = Color(0xFFD3E3FD)

/**
 * Secondary and tertiary repeat the primary layout: base, on-base, container and on-container.
 */
val ExpressiveSecondary = Color(0xFF7CDB8A)
val ExpressiveOnSecondary = Color(0xFF0A3818)
val ExpressiveSecondaryContainer = Color(0xFF1B4D2E)
val ExpressiveOnSecondaryContainer = Color(0xFFC4EED0)

val ExpressiveTertiary = Color(0xFFFFD7A8)
val ExpressiveOnTertiary = Color(0xFF4A2800)
val ExpressiveTertiaryContainer = Color(0xFF6E3C00)
val ExpressiveOnTertiaryContainer = Color(0xFFFFECCC)

// Material 3 Expressive AMOLED Black Mode Backgrounds
val AmoledBackground = Color(0xFF000000) // True #000000 pure black for OLED
val AmoledSurface = Color(0xFF08090C) // Near-black for components to maintain depth
/**
 * The container tiers brighten in order, from 040406 at Lowest to 252834 at Highest.
 * AmoledSurface's 08090C falls between Lowest and Low.
 */
val AmoledSurfaceContainerLowest = Color(0xFF040406)
val AmoledSurfaceContainerLow = Color(0xFF0E0F14)
val AmoledSurfaceContainer = Color(0xFF14161E)
val AmoledSurfaceContainerHigh = Color(0xFF1C1E28)
val AmoledSurfaceContainerHighest = Color(0xFF252834)
val AmoledSurfaceVariant = Color(0xFF181A22)
val AmoledOutline = Color(0xFF333742)
val AmoledOutlineVariant = Color(0xFF22242D)

// Light Mode Counterparts (Clean bright variants)
val LightBackground = Color(0xFFF8F9FD)
val LightSurface = Color(0xFFFFFFFF)
/**
 * The light tiers run the other way and darken as the level rises, from FFFFFF to DCE0E8. Lowest
 * equals LightSurface.
 */
val LightSurfaceContainerLowest = Color(0xFFFFFFFF)
val LightSurfaceContainerLow = Color(0xFFF1F3F8)
val LightSurfaceContainer = Color(0xFFE9ECF4)
val LightSurfaceContainerHigh = Color(0xFFE2E6EE)
val LightSurfaceContainerHighest = Color(0xFFDCE0E8)
val LightOutline = Color(0xFFC4C7D0)
val LightOutlineVariant = Color(0xFFE0E2EC)

// Old Android look and feel Theme
val OldAndroidBackground = Color(0xFF000000) // Solid black
/**
 * This set adds error colors but defines no tertiary container pair.
 */
val OldAndroidSurface = Color(0xFF1C1C1C)
val OldAndroidSurfaceVariant = Color(0xFF2A2A2A)
val OldAndroidPrimary = Color(0xFFA4C639) // Android green
val OldAndroidOnPrimary = Color(0xFF000000)
val OldAndroidPrimaryContainer = Color(0xFF2E3B12)
val OldAndroidOnPrimaryContainer = Color(0xFFD6F0A0)
val OldAndroidSecondary = Color(0xFF8A8A8A)
val OldAndroidOnSecondary = Color(0xFF000000)
val OldAndroidSecondaryContainer = Color(0xFF2E2E2E)
val OldAndroidOnSecondaryContainer = Color(0xFFE0E0E0)
val OldAndroidTertiary = Color(0xFF6FA8DC)
val OldAndroidOnTertiary = Color(0xFF000000)
val OldAndroidError = Color(0xFFB00020)
val OldAndroidOnError = Color(0xFFFFFFFF)
val OldAndroidOutline = Color(0xFF5A5A5A)
val OldAndroidOutlineVariant = Color(0xFF3A3A3A)

// Holo style Theme
val HoloBackground = Color(0xFF000000) // Pitch-black background for dark holo systems
/**
 * Holo matches the older-Android set role for role, and its SurfaceVariant has the same value,
 * 2A2A2A.
 */
val HoloSurface = Color(0xFF1E1E1E)
val HoloSurfaceVariant = Color(0xFF2A2A2A)
val HoloPrimary = Color(0xFF33B5E5) // Holo Blue Light
val HoloOnPrimary = Color(0xFF000000)
val HoloPrimaryContainer = Color(0xFF003A4D)
val HoloOnPrimaryContainer = Color(0xFFB3E5FC)
val HoloSecondary = Color(0xFFAA66CC) // Holo Purple
val HoloOnSecondary = Color(0xFF000000)
val HoloSecondaryContainer = Color(0xFF2A1B33)
val HoloOnSecondaryContainer = Color(0xFFE1BEE7)
val HoloTertiary = Color(0xFF99CC00) // Holo Green Light
val HoloOnTertiary = Color(0xFF000000)
val HoloError = Color(0xFFCC0000) // Holo Red Dark
val HoloOnError = Color(0xFFFFFFFF)
/**
 * In each dark set the Outline is lighter than the OutlineVariant, while in the light set it is
 * darker. Either way, the variant sits closer to the background.
 */
val HoloOutline = Color(0xFF444444)
val HoloOutlineVariant = Color(0xFF333333)
