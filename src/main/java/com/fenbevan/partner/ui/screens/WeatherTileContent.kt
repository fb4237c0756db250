/*
 * Renders the body of a weather card from mutable states that the caller owns, and reports refresh
 * taps back through one of them. When weather is present, the card shows the rounded temperature,
 * a description and a forecast clock time parsed from a UTC string. When weather is absent or its
 * time can't be read, it shows an approximate-location note instead. Refresh checks coarse
 * location permission: if granted, it increments a shared counter; if not, it launches the
 * permission request. An error state adds an error line and a shortcut to location settings.
 */
package com.fenbevan.partner.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.fenbevan.partner.data.api.LocalWeather
import com.fenbevan.partner.data.api.weatherDescription
import com.fenbevan.partner.ui.theme.fenbevanGreenLight
import com.fenbevan.partner.ui.theme.fenbevanTextSecondary
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

// Card content of the weather tile: current weather, forecast time, errors,
// the refresh and settings buttons and the data source attribution.
@Composable
internal fun weatherTileContent(
    context: android.content.Context,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    weatherState: MutableState<LocalWeather?>,
    weatherErrorState: MutableState<String?>,
    locationRequestCountState: MutableIntState,
    weatherBusyState: MutableState<Boolean>,
    uriHandler: androidx.compose.ui.platform.UriHandler,
    scope: ColumnScope
) {
    // Runs the body with the caller's ColumnScope as receiver.
    with(scope) {
        Column(
            modifier = Modifier.padding(16.dp).animateContentSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Icon(Icons.Filled.Cloud, null, tint = fenbevanGreenLight)
            Text("Погода рядом", fontWeight = FontWeight.Bold)

            val weather = weatherState.value

            // forecastTime is null both when there is no weather and when its forecastTime string
            // fails to parse, because runCatching turns any parse exception into null.
            val forecastTime = weather?.let { w ->
                val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
                runCatching { fmt.parse(w.forecastTime) }.getOrNull()
            }

            if (weather != null) {
                // "%.0f" rounds to whole degrees, so 21.6 shows as "22 °C"; Locale.ROOT keeps the
                // number formatting the same on every device.
                Text("%.0f °C".format(Locale.ROOT, weather.temperature), fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Text(weatherDescription(weather.symbol), style = MaterialTheme.typography.bodySmall)
                if (forecastTime != null) {
                    // No time zone is set here, so the UTC instant is shown in the device's
                    // default zone: 12:00 UTC appears as 15:00 on a device set to UTC+3.
                    val timeFmt = SimpleDateFormat("HH:mm", Locale.ROOT)
                    Text("Прогноз на ${timeFmt.format(forecastTime)}", color = fenbevanTextSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }

            // Shown when there is no weather yet or its forecast time could not be parsed
            if (forecastTime == null) {
                Text("По приблизительному местоположению", color = fenbevanTextSecondary, style = MaterialTheme.typography.bodySmall)
            }

            // The error line appears only while the error state holds a non-null message.
            weatherErrorState.value?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            // remember keeps the same click lambda across recompositions until context or launcher
            // changes.
            val onRefresh = remember(context, launcher) {
                {
                    checkLocationPermission(context, launcher, locationRequestCountState)
                }
            }

            // The button is disabled while weatherBusyState is true, so repeated taps can't start
            // a second request during a refresh.
            TextButton(
                onClick = onRefresh,
                enabled = !weatherBusyState.value,
                contentPadding = PaddingValues(0.dp)
            ) {
                // The label receives both the busy state and the weather state, so it can change
                // its text as those states change.
                weatherTileButtonContent(weatherBusyState, weatherState)
            }

            // The settings shortcut is composed only while an error message is present and
            // disappears as soon as the error state is cleared.
            if (weatherErrorState.value != null) {
                val onOpenSettings = remember(context) {
                    {
                        openLocationSettings(context)
                    }
                }

                TextButton(
                    onClick = onOpenSettings,
                    contentPadding = PaddingValues(0.dp)
                ) { LocationSettingsLabel() }
            }

            // Attribution links: each text opens its page through the uriHandler, using a lambda
            // remembered per handler.
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                val onOpenMetNorway = remember(uriHandler) {
                    { openMetNorway(uriHandler) }
                }

                val onOpenCcLicense = remember(uriHandler) {
                    { openCcLicense(uriHandler) }
                }

                Text(
                    "MET Norway",
                    modifier = Modifier.clickable(onClick = onOpenMetNorway),
                    color = fenbevanTextSecondary,
                    fontSize = 10.sp
                )
                Text(
                    "CC BY 4.0",
                    modifier = Modifier.clickable(onClick = onOpenCcLicense),
                    color = fenbevanTextSecondary,
                    fontSize = 10.sp
                )
            }
        }
    }
}

// Bumps the request counter when location access is granted, otherwise asks for it.
private fun checkLocationPermission(
    context: android.content.Context,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    locationRequestCountState: MutableIntState
) {
    // Only ACCESS_COARSE_LOCATION is checked and requested.
    if (
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    ) {
        // With permission granted, the count goes up by one per tap, from 3 to 4 for example, and
        // the launcher is not used.
        setLocationRequestCount(locationRequestCountState, locationRequestCount(locationRequestCountState) + 1)
    } else {
        // When the permission isn't granted, the counter is left unchanged and only the permission
        // request is launched.
        launcher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}

/**
 * Reads the counter through intValue, which avoids boxing the Int.
 */
private fun locationRequestCount(state: MutableIntState): Int = state.intValue

private fun setLocationRequestCount(state: MutableIntState, value: Int) {
    // Writing intValue updates the Compose state, so composables that read the counter recompose.
    state.intValue = value
}

// Label of the settings shortcut shown with a weather error.
@Composable
private fun RowScope.LocationSettingsLabel() = ComposableSingletonsDashboardScreen.locationButtonLabel(this)
