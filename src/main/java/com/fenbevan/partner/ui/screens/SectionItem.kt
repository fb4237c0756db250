/*
 * Groups a section's title, description, icon and route as one immutable value.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class SectionItem(val title: String, val description: String, val icon: ImageVector, val route: String)
