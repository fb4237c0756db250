/*
 * Holds one ruble price of the dollar, its date as text and a source label.
 */
package com.fenbevan.partner.data.api

data class DollarRate(
    val rubles: Double,
    val date: String,
    val source: String = "ЦБ РФ",
)
