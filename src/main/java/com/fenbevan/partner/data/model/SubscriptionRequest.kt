package com.fenbevan.partner.data.model

/**
 * created_at may be null; status is a raw string, not an enum.
 */
data class SubscriptionRequest(
    val id: Long,
    val status: String,
    val created_at: String?,
)
