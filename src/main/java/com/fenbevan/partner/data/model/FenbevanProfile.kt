package com.fenbevan.partner.data.model

/**
 * Holds a numeric id plus nullable login, firstname and fullname strings.
 */
data class FenbevanProfile(
    val id: Long,
    val login: String?,
    val firstname: String?,
    val fullname: String?,
)
