/*
 * Two navigation destination bodies that ignore their back stack entry and each show one fixed
 * screen.
 */
package com.fenbevan.partner.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal val partnerDestination: @Composable() (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
    PartnerScreen()}

internal val aiChatDestination: @Composable() (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
    AiChatScreen()}
