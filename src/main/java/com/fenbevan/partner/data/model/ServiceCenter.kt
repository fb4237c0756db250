/*
 * Describes one service center, where every field except the numeric id is nullable and may be
 * missing.
 */
package com.fenbevan.partner.data.model

data class ServiceCenter(
    val id: Int,
    val code: String?,
    val country: String?,
    val fullname: String?,
    val address: String?,
    val city: String?,
    val region: String?,
    val phone: String?,
    val email: String?
)
