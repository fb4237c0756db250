package com.fenbevan.partner.data.model

/**
 * Pairs one user message with its assistant reply; the creation time may be null.
 */
data class CoachTurn(
    val id: Long,
    val user_text: String,
    val assistant_text: String,
    val created_at: String?,
)
