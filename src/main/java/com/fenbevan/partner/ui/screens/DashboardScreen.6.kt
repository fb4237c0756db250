package com.fenbevan.partner.ui.screens

import android.Manifest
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
import com.fenbevan.partner.data.api.LocalWeather
import com.fenbevan.partner.data.api.OrganizerRepository
import com.fenbevan.partner.ui.theme.fenbevanGreen
import com.fenbevan.partner.ui.theme.fenbevanSurface
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

// Weather tile: each bump of `attempt` re-runs the effect that locates the device and loads the forecast.
@Composable
private fun WeatherTile(modifier: Modifier) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    var attempt by remember { mutableIntStateOf(0) }
    var weather by remember { mutableStateOf<LocalWeather?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A denial only sets the error; the error view's retry still bumps attempt.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            attempt++
        } else {
            error = "Для погоды разрешите геолокацию"
        }
    }
    LaunchedEffect(attempt) {
        // The effect also runs on first composition; attempt 0 means no request yet, so nothing is
        // located until the user asks.
        if (attempt == 0) return@LaunchedEffect
        loading = true
        // Weather is not cleared here, so earlier data survives a failed retry.
        error = null
        try {
            val location = OrganizerRepository.locate(context)
            weather = OrganizerRepository.weather(context, location)
        } catch (_: TimeoutCancellationException) {
            error = "Место не определено. Проверьте геолокацию."
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            error = "Погода недоступна. Проверьте интернет и геолокацию."
        } finally {
            // This also runs on cancellation; the restarted effect sets loading back to true.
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
        // Branch order matters: loading wins over everything, and weather is checked before error,
        // so a failed retry keeps showing the last loaded forecast.
        when {
            loading -> {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = fenbevanGreen)
                    Text("Загрузка погоды…", color = Color(0xFF686868))
                }
            }
            weather != null -> {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(weather!!.title, color = fenbevanGreen, fontWeight = FontWeight.Black)
                            Text("${weather!!.subtitle} · ${weather!!.temperature}°C", color = Color(0xFF686868))
                        }
                        Text(weather!!.icon, fontSize = 42.sp)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("Влажность ${weather!!.humidity}%", color = Color(0xFF686868), fontSize = 12.sp)
                        Text("Ветер ${weather!!.wind} м/с", color = Color(0xFF686868), fontSize = 12.sp)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each day gets weight 1, so the row is split evenly however many days
                        // arrive.
                        weather!!.next.forEach { day ->
                            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(day.date.takeLast(5), fontSize = 10.sp, color = Color(0xFF686868))
                                Text(day.icon, fontSize = 18.sp)
                                Text("${day.max}°", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
            error != null -> EmptyState(error!!) { attempt++ }
            else -> {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Погода по месту", fontWeight = FontWeight.Black, color = fenbevanGreen)
                    Text("Разрешите геолокацию, чтобы показать прогноз рядом с вами.", color = Color(0xFF686868), lineHeight = 18.sp)
                    // With permission already held, the effect is re-run directly; otherwise the
                    // grant callback bumps attempt.
                    OutlinedButton(onClick = {
                        if (context.hasLocationPermission()) attempt++ else permissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                    }) { Text("Разрешить") }
                }
            }
        }
    }
}
