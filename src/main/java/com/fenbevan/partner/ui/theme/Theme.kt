package com.fenbevan.partner.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/** The app's one dark scheme: white text on the dark surfaces, black text on green. */
private val FenbevanColors = darkColorScheme(
    primary = fenbevanGreen,
    onPrimary = Color.Black,
    secondary = fenbevanGold,
    onSecondary = Color.Black,
    background = fenbevanBackground,
    onBackground = Color.White,
    surface = fenbevanSurface,
    onSurface = Color.White,
    surfaceVariant = fenbevanSurfaceLight,
    onSurfaceVariant = fenbevanTextSecondary,
    error = fenbevanError,
    onError = Color.White,
)

/** Text outside a Surface (the activity draws on a plain background) also reads white on dark. */
@Composable
fun FenbevanPartnerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = FenbevanColors) {
        CompositionLocalProvider(LocalContentColor provides FenbevanColors.onBackground, content = content)
    }
}
