/*
 * Holds a personal volume as text, with its period title and numeric period id.
 */
package com.fenbevan.partner.data.model

data class PersonalVolume(
    val personal_pv: String,
    val period_title: String,
    val period_id: Long,
)
