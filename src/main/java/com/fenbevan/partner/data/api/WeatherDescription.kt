/*
 * Turns a weather symbol code into a Russian description by substring match, where the first
 * matching branch wins, so "rainandthunder" gives "Гроза".
 */
package com.fenbevan.partner.data.api

internal fun weatherDescription(symbol: String) = when {
    symbol.contains("thunder") -> "Гроза"
    symbol.contains("sleet") -> "Мокрый снег"
    symbol.contains("snow") -> "Снег"
    symbol.contains("rain") -> "Дождь"
    symbol.contains("fog") -> "Туман"
    // Must stay above "cloudy", because "partlycloudy" also contains "cloudy".
    symbol.contains("partlycloudy") -> "Переменная облачность"
    symbol.contains("fair") -> "Малооблачно"
    symbol.contains("cloudy") -> "Облачно"
    symbol.contains("clearsky") -> "Ясно"
    else -> "Прогноз погоды"
}
