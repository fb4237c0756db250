/*
 * Carries a boolean active flag and a required expires_at string.
 */
package com.fenbevan.partner.data.model

data class SubscriptionActivation(
    val active: Boolean,
    val expires_at: String,
)
