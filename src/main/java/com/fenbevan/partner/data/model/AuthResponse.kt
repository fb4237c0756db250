package com.fenbevan.partner.data.model

/**
 * Only profile defaults to null; the other three fields are required.
 */
data class AuthResponse(
    val access_token: String,
    val token_type: String,
    val user_id: Int,
    /** Профиль пользователя; может отсутствовать в ответе. */
    val profile: FenbevanProfile? = null
)
