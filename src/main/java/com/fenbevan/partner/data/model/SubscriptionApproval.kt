/*
 * Pairs a bank_confirmed flag with a required bank_reference string.
 */
package com.fenbevan.partner.data.model

data class SubscriptionApproval(
    val bank_confirmed: Boolean,
    val bank_reference: String,
)
