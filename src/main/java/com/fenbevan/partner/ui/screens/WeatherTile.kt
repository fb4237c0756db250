/*
 * Shows a card with the local forecast. It holds the attempt counter, forecast, loading flag and
 * error message in remembered state. An effect keyed on the counter gets a location and then the
 * weather from OrganizerRepository, setting the loading flag and error as it goes. The card then
 * shows exactly one view: spinner, forecast, error with retry, or a permission prompt. A granted
 * permission or a retry raises the counter. The state holders are passed whole to
 * weatherTileContent.
 */
package com.fenbevan.partner.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.fenbevan.partner.data.api.LocalWeather
import com.fenbevan.partner.data.api.OrganizerRepository
import com.fenbevan.partner.ui.theme.fenbevanGreen
import com.fenbevan.partner.ui.theme.fenbevanSurface
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

// Weather tile: each bump of `attempt` re-runs the effect that locates the device and loads the forecast.
@Composable
internal fun WeatherTile(modifier: Modifier) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Each value is kept as a State holder as well as a delegated var, so the holder itself can be
    // passed to weatherTileContent below.
    val attemptState = remember { mutableIntStateOf(0) }
    var attempt by attemptState
    val weatherState = remember { mutableStateOf<LocalWeather?>(null) }
    var weather by weatherState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // A denial only sets the error; the error view's retry asks for the permission again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            attempt++
        } else {
            error = "Для погоды разрешите геолокацию"
        }
    }
    LaunchedEffect(attempt) {
        // On first composition the effect runs with attempt 0 and returns here, so nothing loads
        // until a click or a permission grant raises the counter to 1.
        if (attempt == 0) return@LaunchedEffect
        loading = true
        // Clearing this means a message from an earlier failed run does not outlive a new attempt.
        error = null
        try {
            // The weather call needs this location, so the two calls must run in this order.
            val location = OrganizerRepository.locate(context)
            weather = OrganizerRepository.weather(context, location)
        } catch (_: TimeoutCancellationException) {
            error = "Место не определено. Проверьте геолокацию."
        } catch (error: CancellationException) {
            // Rethrowing lets the coroutine end quietly when composition is left or a new attempt
            // key cancels this effect, instead of showing an error.
            throw error
        } catch (_: Exception) {
            error = "Погода недоступна. Проверьте интернет и геолокацию."
        } finally {
            // A finally block also runs on cancellation, so the spinner never stays on after the
            // coroutine ends.
            loading = false
        }
    }
    Card(
        modifier = modifier.defaultMinSize(minHeight = 206.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = fenbevanSurface
        )
    ) {
        // Branch order sets precedence. The spinner hides an older forecast, and a forecast
        // already loaded hides an error from a later failed run.
        when {
            loading -> {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = fenbevanGreen)
                    Text("Загрузка погоды…", color = Color(0xFF686868))
                }
            }
            // `this` is the Card's column scope, passed on so the content can be laid out inside
            // it.
            weather != null -> weatherTileContent(context, permissionLauncher, weatherState, errorState, attemptState, loadingState, uriHandler, this)
            // The `!!` is needed because a delegated property cannot be smart-cast after the null
            // check.
            error != null -> EmptyState(error!!) {
                // If permission is already granted, retry just raises the counter. Otherwise it
                // asks again, and the grant callback raises the counter.
                if (context.hasLocationPermission()) attempt++ else permissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            else -> {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Погода по месту", fontWeight = FontWeight.Black, color = fenbevanGreen)
                    Text("Разрешите геолокацию, чтобы показать прогноз рядом с вами.", color = Color(0xFF686868), lineHeight = 18.sp)
                    // Uses the same check as retry. With permission already granted, the first
                    // click starts loading right away with no dialog.
                    OutlinedButton(onClick = {
                        if (context.hasLocationPermission()) attempt++ else permissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                    }) { Text("Разрешить") }
                }
            }
        }
    }
}

// A message with a retry button, shown in place of the forecast.
@Composable
private fun EmptyState(message: String, onRetry: () -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(message, color = MaterialTheme.colorScheme.error)
        OutlinedButton(onClick = onRetry) { Text("Повторить") }
    }
}

/**
 * Only coarse location is checked, matching the permission that both buttons request.
 */
private fun Context.hasLocationPermission() =
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
