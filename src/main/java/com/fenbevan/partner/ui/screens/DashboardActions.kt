/*
 * Dashboard screen helpers: a composable label for the weather tile's button, launchers that open
 * the system location settings or external pages, a formatter for point values, and private
 * setters for Compose state holders. The setters assign to value or intValue, so writing through
 * them triggers recomposition just as a direct assignment does.
 */
package com.fenbevan.partner.ui.screens

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.fenbevan.partner.data.api.LocalWeather
import com.fenbevan.partner.data.model.FenbevanBalances
import com.fenbevan.partner.data.model.FenbevanProfile
import com.fenbevan.partner.data.model.PlannerTask
import com.fenbevan.partner.data.api.DollarRate
import java.text.NumberFormat
import java.util.Locale

// Label of the weather tile's button: loading, refresh or first load.
@Composable
internal fun weatherTileButtonContent(
    weatherLoading: MutableState<Boolean>,
    weather: MutableState<LocalWeather?>,
) {
    Text(
        when {
            // Loading is checked first, so during a refresh the label reads loading even when
            // earlier weather is still held.
            weatherLoading.value -> "Загрузка…"
            weather.value != null -> "Обновить"
            else -> "Показать погоду"
        },
    )
}

internal fun openLocationSettings(appContext: Context) {
    appContext.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
}

internal fun openMetNorway(uriHandler: UriHandler) {
    uriHandler.openUri("https://api.met.no/doc/TermsOfService")
}

internal fun openCcLicense(uriHandler: UriHandler) {
    uriHandler.openUri("https://creativecommons.org/licenses/by/4.0/")
}

internal fun formatPoints(value: Double?): String {
    // Null gives a dash. Otherwise a Russian-locale formatter groups thousands, uses a comma
    // decimal separator and rounds to two fraction digits, so 1234.567 becomes "1 234,57". A new
    // formatter is built on each call.
    return value?.let { points ->
        NumberFormat.getNumberInstance(Locale.forLanguageTag("ru")).apply {
            maximumFractionDigits = 2
        }.format(points)
    } ?: "—"
}

private fun MutableState<String>.setDashboardTextState(value: String) {
    this.value = value
}

private fun MutableState<FenbevanProfile?>.setProfileState(value: FenbevanProfile?) {
    this.value = value
}

private fun MutableState<FenbevanBalances?>.setBalancesState(value: FenbevanBalances?) {
    this.value = value
}

private fun MutableState<List<PlannerTask>>.setTasksState(value: List<PlannerTask>) {
    this.value = value
}

private fun MutableState<DollarRate?>.setRateState(value: DollarRate?) {
    this.value = value
}

/**
 * Writing intValue stores the primitive directly rather than a boxed Int.
 */
private fun MutableIntState.setDashboardIntState(value: Int) {
    this.intValue = value
}

private fun MutableIntState.setWeatherIntState(value: Int) {
    this.intValue = value
}

/**
 * The parameter is non-null, so this setter can replace the weather but cannot clear it back to
 * null.
 */
private fun MutableState<LocalWeather?>.setWeatherState(value: LocalWeather) {
    this.value = value
}

private fun MutableState<String?>.setWeatherTextState(value: String?) {
    this.value = value
}
