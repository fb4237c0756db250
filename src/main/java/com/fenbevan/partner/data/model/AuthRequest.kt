/*
 * Holds the login and password pair used for authentication.
 */
package com.fenbevan.partner.data.model

data class AuthRequest(
    val login: String,
    val password: String
)
