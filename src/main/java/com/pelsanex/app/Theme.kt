package com.pelsanex.app

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// «Поиск бет» — тихая клиническая палитра + Material 3 Expressive.
val Blue = Color(0xFF0B57D0)
val BlueContainer = Color(0xFFD3E3FD)
val BlueSel = Color(0xFFC2DAFA)
val OnBlueContainer = Color(0xFF041E49)
val Bg = Color(0xFFF8FAFD)
/**
 * Pure white, used as surfaceContainerLowest, the only surface lighter than Bg.
 */
val Tile = Color(0xFFFFFFFF)

/**
 * GreenBg/GreenFg and RedBg/RedFg fill the tertiary and error container roles below.
 */
val GreenBg = Color(0xFFC4EED0); val GreenFg = Color(0xFF072711)
val RedBg = Color(0xFFFAD9D5); val RedFg = Color(0xFF410E0B)
val GrayBg = Color(0xFFE3E8EF); val GrayFg = Color(0xFF444746)

/**
 * Roles not set here keep the lightColorScheme defaults, so the app has one light palette.
 */
private val scheme: ColorScheme = lightColorScheme(
    primary = Blue,
    onPrimary = Color.White,
    primaryContainer = BlueContainer,
    onPrimaryContainer = OnBlueContainer,
    secondaryContainer = BlueSel,
    onSecondaryContainer = OnBlueContainer,
    background = Bg,
    onBackground = Color(0xFF1F1F1F),
    surface = Bg,
    onSurface = Color(0xFF1F1F1F),
    tertiaryContainer = GreenBg,
    onTertiaryContainer = GreenFg,
    outline = Color(0xFF747775),
    outlineVariant = Color(0xFFC4C7C5),
    onSurfaceVariant = Color(0xFF444746),
    surfaceContainerLow = Color(0xFFF2F5FA),
    surfaceContainer = Color(0xFFE9EEF6),
    surfaceContainerHigh = Color(0xFFE3E8F0),
    surfaceContainerHighest = Color(0xFFDDE3EA),
    surfaceContainerLowest = Tile,
    // статусы bet
    errorContainer = RedBg,
    onErrorContainer = RedFg,
)

/**
 * Always applies the light scheme, whatever the system setting.
 */
@Composable
fun BetaTheme(content: @Composable () -> Unit) {
    // Material 3 Expressive
    MaterialExpressiveTheme(colorScheme = scheme, content = content)
}
