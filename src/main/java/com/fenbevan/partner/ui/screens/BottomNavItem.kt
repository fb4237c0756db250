/*
 * Bundles a bottom navigation entry's label, icon and destination route.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomNavItem(val label: String, val icon: ImageVector, val route: String)
