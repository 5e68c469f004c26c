package com.pelsanex.app

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Beta Hunter: a quiet, clinical palette with Material 3 Expressive.
val blue = Color(0xFF0B57D0)
val blueContainer = Color(0xFFD3E3FD)
val blueSel = Color(0xFFC2DAFA)
val onBlueContainer = Color(0xFF041E49)
val bg = Color(0xFFF8FAFD)
/**
 * Pure white, used as surfaceContainerLowest, the only surface lighter than bg.
 */
val tile = Color(0xFFFFFFFF)

/**
 * greenBg/greenFg and redBg/redFg fill the tertiary and error container roles below.
 */
val greenBg = Color(0xFFC4EED0); val greenFg = Color(0xFF072711)
val redBg = Color(0xFFFAD9D5); val redFg = Color(0xFF410E0B)
val grayBg = Color(0xFFE3E8EF); val grayFg = Color(0xFF444746)

/**
 * Roles not set here keep the lightColorScheme defaults, so the app has one light palette.
 */
private val scheme: ColorScheme = lightColorScheme(
    primary = blue,
    onPrimary = Color.White,
    primaryContainer = blueContainer,
    onPrimaryContainer = onBlueContainer,
    secondaryContainer = blueSel,
    onSecondaryContainer = onBlueContainer,
    background = bg,
    onBackground = Color(0xFF1F1F1F),
    surface = bg,
    onSurface = Color(0xFF1F1F1F),
    tertiaryContainer = greenBg,
    onTertiaryContainer = greenFg,
    outline = Color(0xFF747775),
    outlineVariant = Color(0xFFC4C7C5),
    onSurfaceVariant = Color(0xFF444746),
    surfaceContainerLow = Color(0xFFF2F5FA),
    surfaceContainer = Color(0xFFE9EEF6),
    surfaceContainerHigh = Color(0xFFE3E8F0),
    surfaceContainerHighest = Color(0xFFDDE3EA),
    surfaceContainerLowest = tile,
    // Beta status colours
    errorContainer = redBg,
    onErrorContainer = redFg,
)

/**
 * Always applies the light scheme, whatever the system setting.
 */
@Composable
fun BetaTheme(content: @Composable () -> Unit) {
    // Material 3 Expressive
    MaterialExpressiveTheme(colorScheme = scheme, content = content)
}
