package com.fenbevan.partner.data.model

/**
 * id is Long but user_id is Int; fenbevan_id and created_at may be null.
 */
data class SubscriptionAdminRequest(
    val id: Long,
    val user_id: Int,
    val fenbevan_id: String?,
    val status: String,
    val created_at: String?,
)
