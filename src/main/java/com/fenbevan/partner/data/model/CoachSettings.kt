package com.fenbevan.partner.data.model

/**
 * Groups coach display name, push flag, a list of integer hours and timezone.
 */
data class CoachSettings(
    val display_name: String,
    val push_enabled: Boolean,
    val hours: List<Int>,
    val timezone: String,
)
