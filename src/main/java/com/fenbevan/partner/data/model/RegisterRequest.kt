/*
 * Carries login and password, with email optional because it defaults to null.
 */
package com.fenbevan.partner.data.model

data class RegisterRequest(
    val login: String,
    val password: String,
    val email: String? = null
)
