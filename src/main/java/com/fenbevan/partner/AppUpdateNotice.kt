/*
 * Shows an update dialog when a version endpoint reports an Android release newer than build 14
 * whose download link matches the expected APK address. The composable checks on first composition
 * and on every lifecycle ON_START, with at most one request in flight and at most one started per
 * 15 minutes. A successful check puts the parsed release into state, and that state is what makes
 * the dialog appear. Postponing records that release's version code so the same release is not
 * offered again while this state is remembered.
 */
package com.fenbevan.partner

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

@Composable
fun AppUpdateNotice() {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val available = remember { mutableStateOf<JSONObject?>(null) }
    // Version code the user last postponed, where 0 means none; a later check skips only this
    // exact code, so a higher release is still offered.
    val dismissed = remember { mutableIntStateOf(0) }
    val checking = remember { mutableStateOf(false) }
    // Elapsed-realtime milliseconds of the last started check; 0 means never, so the first call
    // always passes the throttle.
    val lastCheckAt = remember { mutableLongStateOf(0L) }
    val client = remember {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()
    }
    fun checkForUpdate() {
        val now = SystemClock.elapsedRealtime()
        // Skip while a check is running or if the last one was less than 15 minutes ago
        if (checking.value || lastCheckAt.longValue != 0L && now - lastCheckAt.longValue < 15L * 60_000L) return
        // Both flags are set before launching, so a failed request still counts toward the
        // throttle. For example, a check at 600,000 ms blocks calls until 1,500,000 ms.
        checking.value = true
        lastCheckAt.longValue = now
        scope.launch {
            try {
                // A non-2xx response or a body over 16,000 characters yields null; a body without
                // an "android" object throws and is ignored below.
                val release = withContext(Dispatchers.IO) {
                    client.newCall(Request.Builder().url(System.getProperty("fenbevan.update.url", "https://partner-updates.example/api/app/version")).header("Cache-Control", "no-cache").build())
                        .execute()
                        .use { response -> if (response.isSuccessful) response.body?.string()?.takeIf { it.length <= 16_000 }?.let { JSONObject(it).getJSONObject("android") } else null }
                }
                // Only offer releases that point at the expected download location
                if (release != null && newerRelease(release.getInt("version_code"), 14) && release.getInt("version_code") != dismissed.intValue && release.optString("download_url") == "https://partner-updates.example/download/fenbevan-partner.apk") {
                    available.value = release
                }
            } catch (e: CancellationException) {
                // Rethrown so that leaving composition still cancels the coroutine.
                throw e
            } catch (_: Exception) {
            } finally {
                checking.value = false
            }
        }
    }
    LaunchedEffect(Unit) { checkForUpdate() }
    DisposableEffect(lifecycle) {
        // Adding an observer to an already started lifecycle delivers ON_START at once, so this
        // duplicate first call is dropped by the flag or the throttle.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_START) checkForUpdate() }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Nothing is drawn until a release is stored.
    val update = available.value ?: return
    fun postpone() {
        dismissed.intValue = update.optInt("version_code")
        available.value = null
    }
    AlertDialog(
        onDismissRequest = { postpone() },
        confirmButton = { TextButton(onClick = { try {
            // If no activity can open the link, the release is cleared without recording its code,
            // so a later check can offer it again.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://partner-updates.example/download/fenbevan-partner.apk")))
            postpone()
        } catch (_: Exception) { available.value = null } }) { Text("Скачать") } },
        dismissButton = { TextButton(onClick = { postpone() }) { Text("Позже") } },
        title = { Text("Доступно обновление ${update.optString("version_name").take(30)}") },
        text = { Text("${update.optString("notes").take(1500)}\n\nУстановите поверх текущего приложения — данные сохранятся. Android попросит подтвердить установку.") },
    )
}

/**
 * Strictly greater, so a remote code equal to 14 is not offered.
 */
fun newerRelease(remote: Int, installed: Int): Boolean = remote > installed
