package com.fenbevan.partner.data.model

/**
 * Holds the token and password as plain, unvalidated strings.
 */
data class TransferConfirmation(
    val token: String,
    val password: String,
)
