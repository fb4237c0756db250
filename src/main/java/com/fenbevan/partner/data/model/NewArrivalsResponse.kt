/*
 * Pairs a list of arrivals with a total count; nothing here ties total to items.size.
 */
package com.fenbevan.partner.data.model

data class NewArrivalsResponse(
    val total: Int,
    val items: List<NewArrival>
)
