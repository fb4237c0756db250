package com.fenbevan.partner.data.model

/**
 * expires_at and request may be null; price_rub holds whole rubles.
 */
data class SubscriptionStatus(
    val active: Boolean,
    val is_admin: Boolean,
    val expires_at: String?,
    val price_rub: Int,
    val request: SubscriptionRequest?,
)
