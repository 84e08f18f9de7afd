/*
 * Maps the palette onto a Material 3 light colour scheme and wraps content in MaterialTheme with
 * that scheme and the app typography. Colour roles not set here keep the library's light defaults,
 * and no dark scheme is selected whatever the system setting.
 */
package com.galrevio.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColorScheme = lightColorScheme(
    primary = Sage,
    onPrimary = Color.White,
    primaryContainer = SageLight,
    onPrimaryContainer = DarkText,
    secondary = Blush,
    onSecondary = DarkText,
    tertiary = Lavender,
    onTertiary = DarkText,
    background = Cream,
    onBackground = DarkText,
    surface = White,
    onSurface = DarkText,
    surfaceVariant = SageSurface,
    onSurfaceVariant = MediumText,
    outline = DividerColor,
)

@Composable
fun GalreVioTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColorScheme,
        typography = GalreVioTypography,
        content = content,
    )
}
