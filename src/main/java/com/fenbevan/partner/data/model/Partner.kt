/*
 * Holds one partner record as an immutable value, and equality covers all seventeen fields.
 */
package com.fenbevan.partner.data.model

/**
 * Only login is non-null, so every other field may be absent and readers must handle null.
 */
data class Partner(
    val login: String,
    val firstname: String?,
    val lastname: String?,
    val patronymic: String?,
    val phone: String?,
    val mobile: String?,
    val email: String?,
    val external_id: Int?,
    val object_id: Int?,
    val parent: Int?,
    val locality: Int?,
    val currency: Int?,
    val type: Int?,
    val status_code: Int?,
    val career: Int?,
    val marketing: Int?,
    val getbonus: Int?,
)
