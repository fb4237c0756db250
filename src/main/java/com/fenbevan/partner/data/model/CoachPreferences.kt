package com.fenbevan.partner.data.model

/**
 * Carries a single flag saying whether coach push notifications are enabled.
 */
data class CoachPreferences(
    val push_enabled: Boolean,
)
