/*
 * Holds one weather reading: temperature, a symbol string and the forecast time as text.
 */
package com.fenbevan.partner.data.api

data class LocalWeather(
    val temperature: Double,
    val symbol: String,
    val forecastTime: String,
)
