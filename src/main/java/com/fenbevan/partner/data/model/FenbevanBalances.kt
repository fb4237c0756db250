package com.fenbevan.partner.data.model

/**
 * Holds a currency plus money, coupons and travel balances, each a nullable string.
 */
data class FenbevanBalances(
    val currency: String?,
    val money: String?,
    val coupons: String?,
    val travel: String?,
)
