/*
 * Holds a status string plus a marked integer that stays null unless given.
 */
package com.fenbevan.partner.data.model

data class StatusResponse(
    val status: String,
    val marked: Int? = null
)
