package com.fenbevan.partner.data.model

/**
 * Holds a batch of coach turns plus a flag saying whether more exist.
 */
data class CoachHistory(
    val items: List<CoachTurn>,
    val has_more: Boolean,
)
