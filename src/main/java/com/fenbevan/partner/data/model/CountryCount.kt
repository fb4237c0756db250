package com.fenbevan.partner.data.model

/**
 * Pairs a nullable country string with its integer count in cnt.
 */
data class CountryCount(
    val country: String?,
    val cnt: Int,
)
