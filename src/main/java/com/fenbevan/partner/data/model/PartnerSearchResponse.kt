/*
 * Pairs a count with a Partner list; nothing here ties count to the list's size.
 */
package com.fenbevan.partner.data.model

data class PartnerSearchResponse(
    val count: Int,
    val partners: List<Partner>,
)
