/*
 * Builds the app's Material 3 theme from a fixed dark color scheme. At composition, the primary
 * and secondary colors are replaced with the accent read from ServiceLocator.branding. The result
 * is then applied to the given content.
 */
package com.elsazo.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.elsazo.app.ServiceLocator

// Paleta roja tipo ElsaZo
val RaidRed = Color(0xFFE23A2D)
val RaidBg = Color(0xFF070B0A)
val RaidSurface = Color(0xFF0D1A16)
val RaidSurface2 = Color(0xFF11201C)
val RaidText = Color(0xFFFFFFFF)
val RaidMuted = Color(0xFF7D8A86)

/**
 * Base scheme: background, surface and text roles stay fixed, while primary and secondary here are
 * only defaults that RaidTheme overwrites.
 */
private val RaidColors = darkColorScheme(
    primary = RaidRed,
    onPrimary = Color.White,
    secondary = RaidRed,
    background = RaidBg,
    onBackground = RaidText,
    surface = RaidSurface,
    onSurface = RaidText,
    surfaceVariant = RaidSurface2,
    onSurfaceVariant = RaidMuted,
)

/**
 * Tema ElsaZo con el acento de ServiceLocator.branding.
 * Fondo y texto fijos.
 */
@Composable
fun RaidTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val accent = ServiceLocator.branding.accent
    // copy keeps every other role of RaidColors and swaps in the accent for the two accent roles.
    val scheme = RaidColors.copy(primary = accent, secondary = accent)
    MaterialTheme(
        colorScheme = scheme,
        content = content,
    )
}
