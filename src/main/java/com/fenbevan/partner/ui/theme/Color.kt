/*
 * Fixed ARGB colours for the app's dark palette; every literal starts with FF, so each colour is
 * fully opaque.
 */
package com.fenbevan.partner.ui.theme

import androidx.compose.ui.graphics.Color

val fenbevanBackground = Color(0xFF0B0E11)
val fenbevanSurface = Color(0xFF161B20)
val fenbevanSurfaceLight = Color(0xFF232B33)
val fenbevanGreen = Color(0xFF2EB86E)
val fenbevanGreenLight = Color(0xFF6FDDA0)
val fenbevanGold = Color(0xFFE0B84A)
val fenbevanError = Color(0xFFEF5A5F)
val fenbevanTextSecondary = Color(0xFFA3ADB6)

