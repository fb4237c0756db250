/*
 * Reports whether a partner was found, with an optional source, Partner and message.
 */
package com.fenbevan.partner.data.model

data class PartnerCheckResponse(
    val found: Boolean,
    val source: String?,
    val partner: Partner?,
    val message: String?,
)
