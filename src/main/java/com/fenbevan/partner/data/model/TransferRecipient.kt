package com.fenbevan.partner.data.model

/**
 * Nested in TransferQuote; id is a string, like the quote id.
 */
data class TransferRecipient(
    val id: String,
    val login: String,
    val fullname: String,
)
