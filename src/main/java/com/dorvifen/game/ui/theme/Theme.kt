/*
 * Wraps content in MaterialTheme with one of two fixed color schemes. The dark flag defaults to
 * the system dark setting, and passing it explicitly forces either scheme.
 */
package com.dorvifen.game.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Brick = Color(0xFFA94E39)

private val BrickLight = Color(0xFFC96A52)

private val LightColors: ColorScheme = lightColorScheme(
    primary = Brick,
    onPrimary = Color.White,
    secondary = Color(0xFF7E3A2A),
    background = Color(0xFFE7E0D4),
    onBackground = Color(0xFF2A2622),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF2A2622),
)

/**
 * On the dark background the lighter brick becomes primary and the base brick moves to secondary,
 * with a dark onPrimary for text drawn over it.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = BrickLight,
    onPrimary = Color(0xFF2A1712),
    secondary = Brick,
    background = Color(0xFF141221),
    onBackground = Color(0xFFE5E7EB),
    surface = Color(0xFF1E1B2E),
    onSurface = Color(0xFFE5E7EB),
)

@Composable
fun TilePuzTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
